/*
 * Drives a timed clear-out of a RecyclerView of installed-app rows. startRamKill removes the first
 * row, and each removal posts the next step 300 ms later through postNext, so rows slide out one
 * at a time. Each ViewHolder slides its row right by its own width while fading it, also over 300
 * ms. The chain stops when the list empties or after ramKillFinish, and either way it ends by
 * posting showOptimizeDialog on the context, which must be a RAMActivity or the cast throws. apps
 * is the list the RecyclerView reads, and each step changes it in place before the notify call.
 */
package app.pnd.fourg.adapter;

import android.animation.Animator;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.R;
import app.pnd.fourg.activities.RAMActivity;

import java.util.ArrayList;

import jp.wasabeef.recyclerview.animators.holder.AnimateViewHolder;

import org.jetbrains.annotations.NotNull;

public class RAMKillAdapter extends RecyclerView.Adapter<RAMKillAdapter.ViewHolder>
{
    private final Context context;
    private ArrayList<ApplicationInfo> apps;

    public static class ViewHolder extends RecyclerView.ViewHolder implements AnimateViewHolder
    {
        private final TextView labelView;
        private final ImageView iconView;

        public ViewHolder(View itemView)
        {
            super(itemView);

            labelView = itemView.findViewById(R.id.tv_app_label);
            iconView = itemView.findViewById(R.id.iv_app_icon);
        }

        @Override
        public void animateRemoveImpl(RecyclerView.ViewHolder viewHolder, Animator.AnimatorListener viewPropertyAnimatorListener)
        {
            System.out.println("agent on post removal");

            // The listener is passed to the animation so the animator library learns when the
            // slide-out ends.
            itemView.animate()
                    .translationX(itemView.getWidth())
                    .alpha(0)
                    .setDuration(300)
                    .setListener(viewPropertyAnimatorListener)
                    .start();
        }

        @Override
        public void preAnimateAddImpl(RecyclerView.ViewHolder viewHolder)
        {

        }

        @Override
        public void preAnimateRemoveImpl(RecyclerView.ViewHolder viewHolder)
        {
            System.out.println("agent on pre removal");
        }

        @Override
        public void animateAddImpl(RecyclerView.ViewHolder viewHolder, Animator.AnimatorListener viewPropertyAnimatorListener)
        {

        }
    }

    public RAMKillAdapter(ArrayList<ApplicationInfo> apps, Context context)
    {
        this.apps = apps;
        this.context = context;
    }

    private void ramKillStep7() {
        apps.remove(0);
        // The notify call must follow the removal, so getItemCount already reports the smaller
        // size when RecyclerView animates the change.
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep8);
    }

    private void ramKillStep6() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep7);
    }

    private void ramKillStep5() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep6);
    }

    private void ramKillStep4() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep5);
    }

    private void ramKillStep3() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep4);
    }

    private void ramKillStep2() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep3);
    }

    private void ramKillFinish() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);

        // This step posts the dialog whether or not rows remain. startRamKill plus ten numbered
        // steps plus this one make 12 removals, so with 13 apps one row stays on screen, and with
        // exactly 12 the list is empty by now.
        new Handler().postDelayed(((RAMActivity) context)::showOptimizeDialog, 300);
    }

    private void ramKillStep10() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillFinish);
    }

    private void ramKillStep1() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep2);
    }

    private void ramKillStep9() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep10);
    }

    private void ramKillStep8() {
        apps.remove(0);
        notifyItemRangeRemoved(0, 1);
        postNext(this::ramKillStep9);
    }

    /** Posts the next step 300 ms on while apps remain; once the list is empty, the dialog. */
    private void postNext(Runnable step) {
        // new Handler() binds to the calling thread's Looper, so each step runs on the thread that
        // called startRamKill. Example with 3 apps: startRamKill leaves 2, step1 leaves 1 and
        // step2 leaves 0, so postNext posts showOptimizeDialog instead of step3.
        new Handler().postDelayed(apps.isEmpty() ? ((RAMActivity) context)::showOptimizeDialog : step, 300);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Label and icon are loaded from the PackageManager on every bind, not cached.
        holder.labelView.setText(apps.get(position).loadLabel(context.getPackageManager()));
        holder.iconView.setImageDrawable(apps.get(position).loadIcon(context.getPackageManager()));
    }

    @Override
    @NotNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ram_app, parent, false);
        return new ViewHolder(itemView);
    }

    /**
     * Execution follows the postDelayed links, not declaration order: this method, ramKillStep1
     * through ramKillStep10, then ramKillFinish. That is up to 12 removals of index 0; once the
     * list is empty, postNext goes on to the optimize dialog. The try here covers only the first
     * removal, not the posted steps.
     */
    public void startRamKill() {
        try {
            // With an empty list this removal throws IndexOutOfBoundsException and the catch
            // prints it. Nothing is posted, so the dialog never appears.
            apps.remove(0);
            notifyItemRangeRemoved(0, 1);
            postNext(this::ramKillStep1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        // Drops by one per step, which keeps it in line with the notifyItemRangeRemoved calls.
        return apps.size();
    }
}
