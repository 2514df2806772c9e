/*
 * Shows one row per app rule, each with a switch that sets both wifi_blocked and other_blocked for
 * that rule, and can mix ad rows in with them. setRules keeps the caller's list as sourceRules and
 * copies it into items. While Slave.a(context) is false, it also inserts duplicate placeholder
 * entries at the same positions getItemViewType marks as ads. A toggle or unblockAll writes rules
 * through saveRulePrefs into several named SharedPreferences stores, copies settings to related
 * rules and reloads ServiceSinkhole. It then updates a blocked counter that is saved and sent as a
 * local "custom-message" broadcast.
 */
package app.pnd.fourg.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pnd.fourg.appusages.AppUtils;
import app.pnd.fourg.netblocker.Rule;
import app.pnd.fourg.netblocker.ServiceSinkhole;
import app.pnd.fourg.utils.AppSharedPreferences;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import app.pnd.fourg.R;

import engine.app.adshandler.AHandler;
import engine.app.analytics.AppAnalyticsKt;
import engine.app.server.v2.Slave;

import java.util.ArrayList;
import java.util.List;

public class NetBlockerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_AD = 0;
    private final int TYPE_RULE = 1;
    private final Context context;
    private final List<Rule> items;
    /**
     * Icon edge in pixels, passed to Glide's override in onBindViewHolder.
     */
    private final int rowHeight;
    private final AppSharedPreferences prefs;
    /**
     * The list given to setRules, searched by saveRulePrefs for related packages; items is a
     * separate list that may also hold ad placeholders.
     */
    private List<Rule> sourceRules = new ArrayList<>();
    /**
     * Running count of rules switched on, loaded from AppSharedPreferences and written back after
     * every change.
     */
    private int blockedCount;

    public NetBlockerAdapter(Context context) {
        prefs = new AppSharedPreferences(context);
        this.context = context;
        items = new ArrayList<>();
        blockedCount = 0;
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's preferred list item height to pixels, multiplies it by display
        // density, adds one and rounds: 64 px at density 2.0 gives round(129.0) = 129.
        context.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        int itemHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        this.rowHeight = Math.round(itemHeight * context.getResources().getDisplayMetrics().density + 1.0f);
        blockedCount = prefs.getWifiBlocked();
    }

    /**
     * Returns null instead of throwing when position is past the end of items, which
     * onBindViewHolder treats as nothing to bind.
     */
    private Rule getRuleSafe(int position) {
        if (items.size() > position) {
            return items.get(position);
        } else {
            return null;
        }
    }

    /**
     * With the service switch on, both block flags follow the switch, the rule is saved and copied
     * to related rules, and the counter moves by one but never below zero. With it off, checking
     * shows a dialog and resets the switch. That reset calls back here with isCheck false, which
     * lands in the off branch and does nothing more.
     */
    private void onBlockToggled(Rule rule, RecyclerView.ViewHolder holder, CompoundButton compoundButton, boolean isCheck) {
        if (prefs.getServiceSwitch()) {
            rule.wifi_blocked = isCheck;
            rule.other_blocked = isCheck;
            saveRulePrefs(context, rule, true, sourceRules);
            // Refreshes every row because saveRulePrefs may have changed related rules; items
            // holds the same Rule objects as sourceRules.
            notifyDataSetChanged();
            Intent intent = new Intent("custom-message");
            if (isCheck) {
                this.blockedCount += 1;
                System.out.println("AdapterRule.onCheckedChanged plus" + blockedCount);
                intent.putExtra("status", String.valueOf(this.blockedCount));
                prefs.setWifiBlocked(this.blockedCount);
                AppAnalyticsKt.a(context, "FIREBASE_NET_BLOCKER_" + rule.name + "ON");
            } else {
                if (this.blockedCount > 0) {
                    this.blockedCount -= 1;
                }
                System.out.println("AdapterRule.onCheckedChanged minus" + blockedCount);
                intent.putExtra("status", String.valueOf(this.blockedCount));
                prefs.setWifiBlocked(this.blockedCount);
                AppAnalyticsKt.a(context, "FIREBASE_NET_BLOCKER_" + rule.name + "OFF");
            }
            // The "status" extra carries the new count as a string for any local receiver of
            // "custom-message".
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            if (isCheck) {
                Rule.alertDialog(context);
                ((ViewHolder) holder).blockSwitch.setChecked(false);
            }
        }
    }

    /**
     * Saves a key only where a setting differs from its default. wifi, other, screen and roaming
     * keys are removed when they equal the rule's default value, apply and notify keep a key only
     * when false, and lockdown only when true. The same settings are then copied to each rule in
     * listRule whose package is listed in rule.related, and each of those is saved too.
     */
    private void saveRulePrefs(Context context, Rule rule, boolean root, List<Rule> listRule) {
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply_standby = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screen_wifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screen_other = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences lockdown = context.getSharedPreferences("lockdown", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

            if (rule.wifi_blocked == rule.wifi_default) {
                System.out.println("AdapterRule.updateRule" + rule.packageName);
                wifi.edit().remove(rule.packageName).apply();
            } else {
                System.out.println("AdapterRule.updateRule" + rule.packageName + " " + rule.wifi_blocked);
                wifi.edit().putBoolean(rule.packageName, rule.wifi_blocked).apply();
            }

            if (rule.other_blocked == rule.other_default) {
                other.edit().remove(rule.packageName).apply();
            } else {
                other.edit().putBoolean(rule.packageName, rule.other_blocked).apply();
            }

            if (rule.apply) {
                apply_standby.edit().remove(rule.packageName).apply();
            } else {
                apply_standby.edit().putBoolean(rule.packageName, rule.apply).apply();
            }

            if (rule.screen_wifi == rule.screen_wifi_default) {
                screen_wifi.edit().remove(rule.packageName).apply();
            } else {
                screen_wifi.edit().putBoolean(rule.packageName, rule.screen_wifi).apply();
            }

            if (rule.screen_other == rule.screen_other_default) {
                screen_other.edit().remove(rule.packageName).apply();
            } else {
                screen_other.edit().putBoolean(rule.packageName, rule.screen_other).apply();
            }

            if (rule.roaming == rule.roaming_default) {
                roaming.edit().remove(rule.packageName).apply();
            } else {
                roaming.edit().putBoolean(rule.packageName, rule.roaming).apply();
            }

            if (rule.lockdown) {
                lockdown.edit().putBoolean(rule.packageName, rule.lockdown).apply();
            } else {
                lockdown.edit().remove(rule.packageName).apply();
            }

            if (rule.notify) {
                notify.edit().remove(rule.packageName).apply();
            } else {
                notify.edit().putBoolean(rule.packageName, rule.notify).apply();
            }
        rule.updateChanged(context);

        Log.i("NetBlockerFragment", "Updated " + rule);


        List<Rule> related = new ArrayList<>();
        for (String pkg : rule.related) {
            for (Rule r : listRule) {
                if (r.packageName.equals(pkg)) {
                    r.wifi_blocked = rule.wifi_blocked;
                    r.other_blocked = rule.other_blocked;
                    r.apply = rule.apply;
                    r.screen_wifi = rule.screen_wifi;
                    r.screen_other = rule.screen_other;
                    r.roaming = rule.roaming;
                    r.lockdown = rule.lockdown;
                    r.notify = rule.notify;
                    related.add(r);
                }
            }
        }

        // For the top-level call the list is copied, so removing entries here never changes the
        // caller's list.
        if (root) {
            listRule = new ArrayList<>(listRule);
        }
        // Removing the rule and its related rules before recursing stops a nested call from
        // matching them again, so rules that list each other do not recurse without end.
        listRule.remove(rule);

        for (Rule r : related) {
            listRule.remove(r);
        }

        for (Rule r : related) {
            saveRulePrefs(context, r, false, listRule);
        }

        // Only the top-level call cancels the notification keyed by the rule's uid and reloads
        // ServiceSinkhole, once all related rules are saved.
        if (root) {
            NotificationManagerCompat.from(context).cancel(rule.uid);
            ServiceSinkhole.reload("rule changed", context, false);
        }
    }


    /**
     * While Slave.a(context) is false, position 2 and every multiple of 9 above 9 (18, 27, 36,
     * ...) are ad rows, and 9 itself is a rule row. These positions must match the placeholders
     * setRules inserts.
     */
    @Override
    public int getItemViewType(int position) {
        if (!Slave.a(context)) {
            return position == 2 || (position % 9 == 0 && position > 9) ? TYPE_AD : TYPE_RULE;
        } else {
            return TYPE_RULE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // TYPE_AD holders are created only in this branch; in the other branch every row uses the
        // rule layout.
        if (!Slave.a(context)) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == TYPE_RULE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rule, parent, false);
                viewHolder = new ViewHolder(view);
            } else if (viewType == TYPE_AD) {
                View view_ad = LayoutInflater.from(parent.getContext()).inflate(R.layout.ads_banner_layout2, parent, false);
                viewHolder = new MyAdsHolder(view_ad);
            }
            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_rule, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_RULE:
                final Rule rule = getRuleSafe(position);
                if (rule == null) {
                    return;
                }
                final ViewHolder holder_main = (ViewHolder) holder;
                holder_main.titleView.setText(rule.name);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    holder_main.subtitleView.setVisibility(View.GONE);
                } else {
                    holder_main.subtitleView.setText("Data Usage: " + AppUtils.formatBytes(rule.mWifiData  + rule.mMobileData));
                }


                // A rule with no icon resource gets the platform default app icon. Otherwise Glide
                // loads the icon from the app's own package as an android.resource URI, decoded as
                // RGB_565 and sized to rowHeight.
                if (rule.icon <= 0) {
                    holder_main.iconView.setImageResource(android.R.drawable.sym_def_app_icon);
                } else {
                    Uri uri = Uri.parse("android.resource://" + rule.packageName + "/" + rule.icon);
                    Glide.with(holder.itemView.getContext())
                            .applyDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                            .load(uri).override(rowHeight, rowHeight)
                            .into(holder_main.iconView);
                }

                holder_main.blockSwitch.setEnabled(rule.apply);
                // The listener is cleared before setChecked, so binding a recycled row does not
                // fire onBlockToggled for its previous rule or for this one.
                holder_main.blockSwitch.setOnCheckedChangeListener(null);
                holder_main.blockSwitch.setChecked(rule.wifi_blocked);
                System.out.println("AdapterRule.onBindViewHolderssss outside " + rule.wifi_blocked + " " + rule.other_blocked);
                holder_main.blockSwitch.setOnCheckedChangeListener((compoundButton, b) -> onBlockToggled(rule, holder, compoundButton, b));

                break;
            case TYPE_AD:
                if (!Slave.a(context)) {
                    System.out.println("AdapterRule logs checking for recycler native medium grid");
                    MyAdsHolder myAdsHolder = (MyAdsHolder) holder;
                    // Emptying the container first stops a recycled ad holder from piling up
                    // views.
                    myAdsHolder.adContainer.removeAllViews();
                    myAdsHolder.adContainer.addView(AHandler.P().T((Activity) context));
                }
                Log.d("MainAdapter_v2", "Hello onBindViewHolder ads " + position);
                break;
        }
    }

    /**
     * Counts the ad placeholder duplicates too, so every ad position has an entry behind it.
     */
    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    private Rule getRuleAt(int i) {
        return items.get(i);
    }


    /**
     * Clears both block flags on every rule in items, saves each one and rebuilds items in the
     * same order. It then resets the counter to zero, saves it and broadcasts it.
     */
    public void unblockAll() {

        List<Rule> copy = new ArrayList<>(items);
        items.clear();

        for (int i = 0; i < copy.size(); i++) {

            Rule r = copy.get(i);
            r.wifi_blocked = false;
            r.other_blocked = false;

            saveRulePrefs(context, r, true, sourceRules);
            items.add(r);

        }


        Intent intent = new Intent("custom-message");
        blockedCount = 0;
        intent.putExtra("status", String.valueOf(0));
        prefs.setWifiBlocked(blockedCount);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        notifyDataSetChanged();
    }

    /**
     * Keeps rules itself as sourceRules, so later changes to that list affect related-rule
     * lookups.
     */
    public void setRules(List<Rule> rules) {
        this.sourceRules = rules;
        this.items.clear();
        this.items.addAll(rules);

        if (!Slave.a(context)) {
            // Duplicate entries at ad positions serve as placeholders for ad rows
            for (int position = 0; position < items.size(); position++) {
                // Inserting at position copies the rule already there, so the ad takes that slot
                // and the rule moves down one, and the loop bound grows with each insert. With 20
                // rules, copies go in at 2 and 18, giving 22 items.
                if (position == 2 || (position % 9 == 0 && position > 9)) {
                    items.add(position, getRuleAt(position));
                }
            }
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView subtitleView;
        private final ImageView iconView;
        private final SwitchCompat blockSwitch;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            subtitleView = itemView.findViewById(R.id.subtitle);
            iconView = itemView.findViewById(R.id.iconView);
            blockSwitch = itemView.findViewById(R.id.theSwitch);
        }
    }

    /**
     * Ad row holder; adContainer receives the ad view in onBindViewHolder.
     */
    public static class MyAdsHolder extends RecyclerView.ViewHolder {

        private final LinearLayout adContainer;

        MyAdsHolder(View itemView) {
            super(itemView);
            adContainer = itemView.findViewById(R.id.card_extra);
        }
    }
}
