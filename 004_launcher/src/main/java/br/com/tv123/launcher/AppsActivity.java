/*
 * Shows a full-screen grid of launchable apps. reload collects activities from both the leanback
 * and regular launcher categories, drops this app, packages hidden by LauncherSetupActivity and
 * duplicate packages, then sorts the rest by label. The inner adapter draws each app as an
 * icon-and-label tile from the shared apps list. selectedPackage follows the focused tile and
 * survives recreation through the saved state, so reload can put focus back on the same app. A
 * click starts that activity; a long press opens the system app-details screen.
 */
package br.com.tv123.launcher;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public final class AppsActivity extends Activity {
    /**
     * Backing list for the adapter; reload replaces its contents in place, so the adapter always
     * reads the same list object.
     */
    private final ArrayList<ResolveInfo> apps = new ArrayList<>();
    private GridView grid;
    /**
     * Package of the last focused tile, or null until something is selected; used to restore focus
     * after a reload or recreation.
     */
    private String selectedPackage;

    /**
     * Converts dp to pixels, rounding to the nearest; at density 2.0, dp(12) is 24.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Restores the focused package so the reload in onResume, which follows onCreate, can
        // select it again.
        if (state != null) selectedPackage = state.getString("selectedPackage");
        // Sticky immersive mode hides the status and navigation bars so the grid uses the whole
        // screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(32), dp(16), dp(32), dp(20));
        root.setBackgroundColor(0xFF10294B);

        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this);
        back.setText("‹ Voltar");
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(130), dp(48)));
        TextView headline = new TextView(this);
        headline.setText("Aplicativos");
        headline.setTextColor(0xFFF0F7FF);
        headline.setTextSize(25);
        headline.setPadding(dp(20), 0, 0, 0);
        top.addView(headline, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(58)));

        TextView help = new TextView(this);
        help.setText("Escolha um aplicativo para abrir • Segure OK para ver informações");
        help.setTextColor(0xFFB5C9E3);
        help.setTextSize(14);
        help.setPadding(0, dp(6), 0, dp(14));
        root.addView(help);

        FrameLayout content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        grid = new GridView(this);
        // Column count is the screen width in dp, minus the 64 dp of root side padding, divided by
        // 160 dp per tile and clamped to 3..7; for example, 1920 px at density 2.0 gives (960 -
        // 64) / 160 = 5.
        int columns = (int) (getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density - 64) / 160;
        grid.setNumColumns(Math.max(3, Math.min(7, columns)));
        grid.setHorizontalSpacing(dp(12));
        grid.setVerticalSpacing(dp(12));
        grid.setPadding(dp(4), dp(4), dp(4), dp(4));
        grid.setClipToPadding(false);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // With drawSelectorOnTop off, the selector draws the focus and press highlight behind each
        // tile.
        grid.setSelector(selector());
        grid.setDrawSelectorOnTop(false);
        grid.setAdapter(new AppAdapter());
        content.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView empty = new TextView(this);
        empty.setText("Nenhum aplicativo com tela inicial foi encontrado.");
        empty.setTextSize(20);
        empty.setTextColor(0xFFF0F7FF);
        empty.setGravity(Gravity.CENTER);
        content.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The grid shows this view whenever the adapter has no items.
        grid.setEmptyView(empty);
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes apps directly, since the adapter reads the same list.
                selectedPackage = apps.get(position).activityInfo.packageName;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> open(apps.get(position)));
        // Returning true consumes the long press, so it does not also count as a click that opens
        // the app.
        grid.setOnItemLongClickListener((parent, view, position, id) -> {
            try {
                startActivity(new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + apps.get(position).activityInfo.packageName)));
            } catch (Exception ignored) {
                Toast.makeText(this, "Informações indisponíveis neste aparelho.",
                        Toast.LENGTH_LONG).show();
            }
            return true;
        });
        setContentView(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up apps installed, removed or hidden while this screen
        // was in the background.
        reload();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saved under the same key that onCreate reads.
        state.putString("selectedPackage", selectedPackage);
        super.onSaveInstanceState(state);
    }

    private void reload() {
        PackageManager manager = getPackageManager();
        LinkedHashMap<String, ResolveInfo> unique = new LinkedHashMap<>();
        String[] categories = {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER};
        // Leanback is queried first, so when a package appears in both categories its leanback
        // activity is the one kept; containsKey keeps the first entry seen per package.
        for (String category : categories) for (ResolveInfo item : manager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(category), 0)) {
            String packageName = item.activityInfo.packageName;
            if (!packageName.equals(getPackageName())
                    && !LauncherSetupActivity.hidden(this, packageName)
                    && !unique.containsKey(packageName)) unique.put(packageName, item);
        }
        apps.clear(); apps.addAll(unique.values());
        Collator collator = Collator.getInstance();
        // The default-locale collator orders labels by language rules rather than by character
        // code; each comparison loads both labels again.
        Collections.sort(apps, (left, right) -> collator.compare(
                left.loadLabel(manager).toString(), right.loadLabel(manager).toString()));
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        // Falls back to position 0 when selectedPackage is null or no longer listed, and also when
        // the list is empty.
        int selected = 0;
        for (int index = 0; index < apps.size(); index++)
            if (apps.get(index).activityInfo.packageName.equals(selectedPackage)) {
                selected = index;
                break;
            }
        grid.setSelection(selected);
        // Focus is requested only when a tile exists; otherwise the empty view stays shown.
        if (!apps.isEmpty()) grid.requestFocus();
    }

    private void open(ResolveInfo item) {
        try {
            // Targets the exact component found during reload; FLAG_ACTIVITY_NEW_TASK starts the
            // app in its own task.
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .setComponent(new ComponentName(
                            item.activityInfo.packageName, item.activityInfo.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception failure) {
            Toast.makeText(this, "Não foi possível abrir este aplicativo.",
                    Toast.LENGTH_LONG).show();
            // Reloading after a failed start drops packages that have disappeared since the last
            // reload.
            reload();
        }
    }

    private GradientDrawable tile(int color, boolean border) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(12));
        // Only highlighted states get the 3 dp border, so a plain tile and a focused or pressed
        // one look different.
        if (border) drawable.setStroke(dp(3), 0xFF50DCF5);
        return drawable;
    }

    private StateListDrawable selector() {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so pressed wins over selected
        // and focused, and the empty set added last is the default.
        drawable.addState(new int[]{android.R.attr.state_pressed}, tile(0xFF29618C, true));
        drawable.addState(new int[]{android.R.attr.state_selected}, tile(0xFF234E78, true));
        drawable.addState(new int[]{android.R.attr.state_focused}, tile(0xFF234E78, true));
        drawable.addState(new int[]{}, tile(Color.TRANSPARENT, false));
        return drawable;
    }

    private final class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // Cells built here always have the icon at child 0 and the label at child 1, so a
            // recycled LinearLayout skips construction; the binding below relies on that order.
            LinearLayout cell = convert instanceof LinearLayout
                    ? (LinearLayout) convert : new LinearLayout(AppsActivity.this);
            if (!(convert instanceof LinearLayout)) {
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(8), dp(12), dp(8), dp(10));
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(144)));
                cell.setBackground(tile(0x332B6496, false));
                ImageView icon = new ImageView(AppsActivity.this);
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                cell.addView(icon, new LinearLayout.LayoutParams(dp(72), dp(72)));
                TextView label = new TextView(AppsActivity.this);
                label.setTextColor(0xFFF0F7FF);
                label.setTextSize(15);
                label.setMaxLines(2);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setGravity(Gravity.CENTER);
                // Height 0 with weight 1 gives the label whatever height remains below the icon in
                // the 144 dp cell.
                LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                text.topMargin = dp(6);
                cell.addView(label, text);
            }
            ResolveInfo item = apps.get(position);
            String title = item.loadLabel(getPackageManager()).toString();
            ((ImageView) cell.getChildAt(0)).setImageDrawable(item.loadIcon(getPackageManager()));
            ((TextView) cell.getChildAt(1)).setText(title);
            cell.setContentDescription(title);
            cell.setTag(item.activityInfo.packageName);
            return cell;
        }
    }
}
