/*
 * Show and hide loading hooks shared by the usage screens' views.
 */
package app.pnd.fourg.appusages;

public interface BaseView {
    void showLoading();
    void hideLoading();
}
