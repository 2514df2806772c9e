/*
 * Empty marker class carrying the BindingBuildInfo annotation for data binding.
 */
package app.pnd.fourg;

import androidx.databinding.BindingBuildInfo;

@BindingBuildInfo
public class DataBindingTriggerClass {
}
