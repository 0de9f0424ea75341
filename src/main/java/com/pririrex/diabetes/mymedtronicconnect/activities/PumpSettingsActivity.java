/*
 * Shows the pump settings kept in shared preferences, one action-bar tab per category, and lets
 * the user edit them. Every value is stored as a string, int or boolean under a key that starts
 * with "PumpSettings.". A ViewAnimator switches between child 0, a read-only viewer built by a
 * create*Viewer method; child 1, the category's item list; and child 2, an editor that
 * createNewEditor builds for a tapped item. Tab changes, the Edit/Done menu item, Back and the
 * editor's OK/Cancel buttons move between these pages. Each move updates editMode, currentEditor,
 * currentViewer and menuStatus together. A help tooltip is shown through a Handler and fades out
 * by itself after ten seconds.
 */
package com.pririrex.diabetes.mymedtronicconnect.activities;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.App;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.adapters.PumpSettingsAdapter;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Helper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Acts as the tab listener for every category tab. Each tab's tag holds its index into
 * PumpSettings.CATEGORIES, and onTabSelected reads that index back to pick the list and the
 * viewer.
 */
@SuppressLint("InflateParams")
public class PumpSettingsActivity extends BaseActivity implements ActionBar.TabListener {

    /**
     * Edit state: the menu item is titled Edit and enabled, and the viewer page (child 0) is
     * showing.
     */
    private static final int MENU_STATUS_EDIT = 0;
    /**
     * Done state: the menu item is titled Done and enabled, and the item list page (child 1) is
     * showing.
     */
    private static final int MENU_STATUS_DONE = 1;
    /**
     * Done-but-disabled state, used while an editor (child 2) is open. There changes are committed
     * only through the editor's own OK button.
     */
    private static final int MENU_STATUS_DONE_DISABLE = 2;
    /**
     * Milliseconds before the tooltip hides by itself, so 10000 gives ten seconds.
     */
    private static final int TOOLTIP_TIME_OUT = 10000;


    /**
     * Holds one of the MENU_STATUS_* values and is read only in onPrepareOptionsMenu. Every writer
     * calls supportInvalidateOptionsMenu right after setting it so the menu is rebuilt from the
     * new state.
     */
    private int menuStatus;
    private InputMethodManager imm;
    /**
     * Loaded once in onCreate. The left pair animates forward moves (viewer to list to editor);
     * the right pair animates moves back.
     */
    private Animation slideLeftIn, slideLeftOut, slideRightIn, slideRightOut;
    private SharedPreferences sharedPreferences;

    private View helpTooltip;
    private TextView helpTooltipTextView;
    /**
     * Children are used by index: 0 is the viewer container, 1 is the items list, 2 is the editor
     * container.
     */
    private ViewAnimator viewAnimator;
    private ScrollView editorContainerViewGroup;
    private ScrollView viewerContainerViewGroup;
    private LayoutInflater viewerInflater;
    private ListView itemsListView;
    private PumpSettingsAdapter adapter;
    /**
     * Non-null only while an editor page is showing. onBackPressed and onTabReselected use it to
     * decide whether Back closes an editor.
     */
    private Editor currentEditor = null;
    /**
     * Created with the looper of the thread that builds the activity. It only carries delayed
     * posts of hideTooltipRunnable, which onPause and onDestroy remove.
     */
    private final Handler handler = new Handler();

    /**
     * True while the item list page is showing. The Edit/Done menu item and Back use it to decide
     * whether to enter the list or return to the viewer.
     */
    private boolean editMode = false;
    /**
     * Index of the selected category, 0 to 3. It picks which create*Viewer method rebuilds page 0.
     */
    private int currentViewer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply every id looked up below: the tooltip, the view flipper, the list
        // and both scroll containers. A missing id would make the later casts or calls fail.
        setContentView(R.layout.activity_pump_settings);

        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        sharedPreferences = Preferences.getPreferences(this);

        helpTooltip = findViewById(R.id.help_tooltip);
        helpTooltipTextView = (TextView)helpTooltip.findViewById(R.id.help_tooltip_text);
        viewAnimator = (ViewAnimator) findViewById(R.id.view_flipper);
        itemsListView = (ListView) findViewById(R.id.items_list);
        editorContainerViewGroup = (ScrollView) findViewById(R.id.editor_container);
        viewerContainerViewGroup = (ScrollView) findViewById(R.id.viewer_container);
        viewerInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        slideLeftIn = AnimationUtils.loadAnimation(this,
                R.anim.slide_left_in);
        slideLeftOut = AnimationUtils.loadAnimation(this,
                R.anim.slide_left_out);

        slideRightIn = AnimationUtils.loadAnimation(this,
                R.anim.slide_right_in);
        slideRightOut = AnimationUtils.loadAnimation(this,
                R.anim.slide_right_out);


        // The action bar hosts the category tabs, and the home button is shown as an up arrow.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Any exception from the helper is only logged, so the screen still opens with the default
        // tab layout.
        try {
            Helper.setActionbarEmbeddedTabsMode(ab, false);
        } catch (Exception e) {
            Helper.log("PumpSettingsActivity.setActionbarEmbeddedTabsMode: "+e);
        }

        // Adds one tab per category. The tag stores the position n so the listener can look the
        // category up again. With the action bar's tab API, the first tab added becomes selected,
        // which calls onTabSelected and builds the first adapter and viewer.
        final int len = PumpSettings.CATEGORIES.length;
        for (int n = 0; n < len; n++) {
            ab.addTab(ab.newTab()
                    .setText(getString(PumpSettings.CATEGORIES[n].titleResId))
                    .setTag(Integer.valueOf(n))
                    .setTabListener(this));
        }

        // A tap on a list row opens the matching editor, unless the tooltip is visible.
        itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if (null != adapter) {

                    // While the tooltip is visible, the tap only dismisses it. The pending timed
                    // hide is cancelled and the fade-out runs at once, so the user must tap again
                    // to open an editor.
                    if (helpTooltip.getVisibility() == View.VISIBLE) {
                        handler.removeCallbacks(hideTooltipRunnable);
                        hideTooltipRunnable.run();

                    } else {

                        // Receives the tapped row view before the editor is built.
                        adapter.onListItemClicked(view);
                        PumpSettings.Item item = (PumpSettings.Item) adapter.getItem(pos);
                        // Returns null for checkbox and one-of items and for any type it does not
                        // know. In that case the tap changes no page.
                        Editor editor = createNewEditor(item);
                        if (null != editor) {

                            currentEditor = editor;
                            // Editors inflate straight into this container and then look their
                            // widgets up by id inside it. Old views left from an earlier editor
                            // would be found first, so the container is emptied before inflating.
                            editorContainerViewGroup.removeAllViews();
                            editor.inflate(editorContainerViewGroup);
                            // Resets the scroll position, which would otherwise carry over from
                            // the previous editor.
                            editorContainerViewGroup.scrollTo(0,0);

                            viewAnimator.setInAnimation(slideLeftIn);
                            viewAnimator.setOutAnimation(slideLeftOut);

                            // Slides to the editor page. The Done item is disabled so the only
                            // ways out are OK, Cancel, Back or a tab change.
                            viewAnimator.setDisplayedChild(2);

                            menuStatus = MENU_STATUS_DONE_DISABLE;
                            supportInvalidateOptionsMenu();

                        }
                    }
                }
            }
        });

        // A long press on a row shows that row's path, its string resources joined one per line,
        // as tooltip text.
        itemsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                boolean processed = false;

                if (null != adapter) {

                    PumpSettings.Item item = (PumpSettings.Item) adapter.getItem(position);
                    LinkedList<String> tmpList = new LinkedList<String>();

                    // Items without a path list pass null. showTooltip then shows nothing new and
                    // only cancels a pending auto-hide.
                    if (null != item.pathResIdList){
                        for(int resId : item.pathResIdList){
                            tmpList.add(getString(resId));
                        }

                        showTooltip(TextUtils.join("\n", tmpList));
                    }else{
                        showTooltip(null);
                    }

                    processed = true;

                }

                // Returns true whenever an adapter exists, which consumes the long press so the
                // normal click handler does not also open an editor.
                return processed;
            }
        });

        // Starts in the viewer state, with the Edit item enabled and a first help tooltip about
        // the viewer.
        menuStatus = MENU_STATUS_EDIT;
        showTooltip(getString(R.string.mt_pump_settings_view_tooltip));

        // Records that the screen was opened, with the FlurryAgent analytics library.
        FlurryAgent.logEvent("Pump Settings");
    }

    @Override
    protected void onPause() {
        // Removes the pending auto-hide so it cannot run while the activity is paused. A tooltip
        // that was showing stays visible until something else hides it.
        handler.removeCallbacks(hideTooltipRunnable);

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the single Edit/Done item. Its title, icon and enabled state are set in
        // onPrepareOptionsMenu.
        getMenuInflater().inflate(R.menu.menu_pumpsettings_activity, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Sets the one menu item from menuStatus. Every state changes the title and icon and then
        // passes the item to updateMenuIcon, which dims the icon when the item is disabled.
        switch(menuStatus){
            case MENU_STATUS_EDIT:
                menu.findItem(R.id.pump_edit_done).setTitle(R.string.mt_pump_settings_menu_edit).setIcon(R.drawable.mt_action_edit);
                updateMenuIcon(menu.findItem(R.id.pump_edit_done).setEnabled(true));

                break;
            case MENU_STATUS_DONE:
                menu.findItem(R.id.pump_edit_done).setTitle(R.string.mt_pump_settings_menu_done).setIcon(R.drawable.mt_action_accept);
                updateMenuIcon(menu.findItem(R.id.pump_edit_done).setEnabled(true));

                break;
            case MENU_STATUS_DONE_DISABLE:
                menu.findItem(R.id.pump_edit_done).setTitle(R.string.mt_pump_settings_menu_done).setIcon(R.drawable.mt_action_accept);
                // setEnabled returns the same MenuItem, so updateMenuIcon sees the
                // already-disabled item and applies the grey tint.
                updateMenuIcon(menu.findItem(R.id.pump_edit_done).setEnabled(false));

                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.pump_edit_done:

              // When editMode is false the viewer is showing, so the press means Edit: switch to
              // the list page and show the info tooltip. Otherwise the press means Done: return to
              // the viewer and rebuild it so values saved by editors appear.
              if(!editMode){

                  menuStatus = MENU_STATUS_DONE;
                  supportInvalidateOptionsMenu();

                  // Cancels the old timer before a new tooltip is shown. Otherwise the earlier
                  // ten-second hide could fire early and cut the new tooltip short.
                  if(helpTooltip.getVisibility() != View.GONE) {
                      handler.removeCallbacks(hideTooltipRunnable);
                  }

                  showTooltip(getString(R.string.mt_pump_settings_info_tooltip));

                  editMode = true;

                  viewAnimator.setInAnimation(slideLeftIn);
                  viewAnimator.setOutAnimation(slideLeftOut);

                  // Child 1 is the item list of the category chosen by the current tab.
                  viewAnimator.setDisplayedChild(1);

               }else{

                  menuStatus = MENU_STATUS_EDIT;
                  supportInvalidateOptionsMenu();

                  // The Done path hides a visible tooltip at once, by running the fade directly
                  // after removing its pending post.
                  if(helpTooltip.getVisibility() != View.GONE) {
                      handler.removeCallbacks(hideTooltipRunnable);
                      hideTooltipRunnable.run();
                  }

                  editMode = false;

                  viewAnimator.setInAnimation(slideRightIn);
                  viewAnimator.setOutAnimation(slideRightOut);

                  viewAnimator.setDisplayedChild(0);

                  // Rebuilds page 0 from preferences for the current category so edits made on the
                  // list page are shown. Indexes outside 0 to 3 leave the previous viewer in
                  // place.
                  switch(currentViewer){
                      case 0:
                          createBasalViewer();
                          break;
                      case 1:
                          createBolusViewer();
                          break;
                      case 2:
                          createSensorViewer();
                          break;
                      case 3:
                          createUtilitiesViewer();
                          break;
                  }

              }

                break;
        }
        // Calling super for the up/home item leaves that item to the base class's default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back unwinds one level at a time: from an editor to the list, from the list to a rebuilt
     * viewer, and only from the viewer does it leave the activity.
     */
    @Override
    public void onBackPressed() {

        if (null != currentEditor) {
            // hideEditor with null takes the focused view, so the soft keyboard is hidden even
            // though no button was pressed.
            hideEditor(null);
        } else if(null == currentEditor && editMode){

            viewAnimator.setInAnimation(slideRightIn);
            viewAnimator.setOutAnimation(slideRightOut);

            viewAnimator.setDisplayedChild(0);

            switch(currentViewer){
                case 0:
                    createBasalViewer();
                    break;
                case 1:
                    createBolusViewer();
                    break;
                case 2:
                    createSensorViewer();
                    break;
                case 3:
                    createUtilitiesViewer();
                    break;
            }

            menuStatus = MENU_STATUS_EDIT;
            supportInvalidateOptionsMenu();

            if(helpTooltip.getVisibility() != View.GONE) {
                handler.removeCallbacks(hideTooltipRunnable);
                hideTooltipRunnable.run();
            }
            editMode = false;

        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Passing null removes every pending callback and message on this handler, so no
            // tooltip animation starts on views of a destroyed activity. Any exception here is
            // ignored so super.onDestroy always runs.
            handler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            // Do nothing
        }
        super.onDestroy();
    }

    /**
     * Closes the editor page and returns to the item list. The OK and Cancel buttons call it with
     * the pressed button; Back and tab reselection pass null.
     */
    public void hideEditor(View view) {
        if (null == view) {
            view = getCurrentFocus();
        }
        if (null != view) {
            // The view takes focus and its window token is used to hide the soft keyboard, which
            // an EditText in the editor may have opened.
            view.requestFocus();
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Clearing currentEditor must happen here, because Back and tab reselection treat a
        // non-null value as an open editor.
        currentEditor = null;

        viewAnimator.setInAnimation(slideRightIn);
        viewAnimator.setOutAnimation(slideRightOut);

        viewAnimator.setDisplayedChild(1);

        // Back on the list page the Done item is enabled again, so the user can return to the
        // viewer.
        menuStatus = MENU_STATUS_DONE;
        supportInvalidateOptionsMenu();

        if(null != adapter) {
            // Refreshes the list so rows built from preferences show what the editor may just have
            // saved.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Resets the whole screen for the chosen category. It builds a new adapter, drops any editor,
     * jumps without animation to the viewer page and rebuilds that page. It also restores the Edit
     * menu state and leaves edit mode.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

        // The tag was set to Integer n in onCreate. Positions outside the CATEGORIES array are
        // ignored and change no state.
        int pos = ((Integer)tab.getTag()).intValue();
        if (pos >= 0 && pos < PumpSettings.CATEGORIES.length) {

            PumpSettings.Category category = PumpSettings.CATEGORIES[pos];

            // A fresh adapter for the category's items replaces the previous tab's adapter, which
            // the click handlers read from the field.
            adapter = new PumpSettingsAdapter(this, itemsListView, category.items);
            itemsListView.setAdapter(adapter);

            currentEditor = null;
            // Any open editor is discarded without saving, and its views are removed so they do
            // not reappear later.
            editorContainerViewGroup.removeAllViews();

            // Null animations make the tab switch instant instead of sliding.
            viewAnimator.setInAnimation(null);
            viewAnimator.setOutAnimation(null);

            viewAnimator.setDisplayedChild(0);

            // Hides the soft keyboard that an open editor may have left showing.
            View view = getCurrentFocus();
            if (null != view) {
                view.requestFocus();
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            currentViewer = pos;
            switch(currentViewer){
                case 0:
                    createBasalViewer();
                    break;
                case 1:
                    createBolusViewer();
                    break;
                case 2:
                    createSensorViewer();
                    break;
                case 3:
                    createUtilitiesViewer();
                    break;
            }

            menuStatus = MENU_STATUS_EDIT;
            supportInvalidateOptionsMenu();

            editMode = false;

        }
    }

    /**
     * Nothing to undo here, because onTabSelected for the next tab resets all shared state.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Tapping the current tab again while an editor is open returns to the list without saving. On
     * any other page it does nothing.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        if (null != currentEditor) {
            hideEditor(null);
        }
    }

    /**
     * Shows helpText in the tooltip and schedules its automatic hide. A null text shows nothing
     * and only cancels a pending hide of a visible tooltip.
     */
    private void showTooltip(final String helpText){
        // Removes any pending hide first, so two delayed hides never stack and an earlier one
        // cannot end the new tooltip early.
        if(helpTooltip.getVisibility() != View.GONE) {
            handler.removeCallbacks(hideTooltipRunnable);
        }

        if(null != helpText) {
            // A zero-length fade-in is used only for its end callback. The text, visibility and
            // timer are set when it finishes, not during this call.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(0);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    helpTooltipTextView.setText(helpText);
                    helpTooltip.setVisibility(View.VISIBLE);
                    // Each showing posts exactly one hide, ten seconds after the tooltip became
                    // visible.
                    handler.postDelayed(hideTooltipRunnable, TOOLTIP_TIME_OUT);
                }
            });

            helpTooltip.startAnimation(anim);
        }
    }

    /**
     * Fades the tooltip out over 500 ms, then sets it GONE and clears its text. It is either
     * posted by showTooltip with the ten-second delay or run directly when a tap, Done or Back
     * dismisses the tooltip at once.
     */
    private final Runnable hideTooltipRunnable = new Runnable() {
        public void run() {

            Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting GONE only after the fade ends lets the animation play. The GONE
                    // state is what the visibility checks elsewhere use to tell that no tooltip is
                    // showing.
                    helpTooltip.setVisibility(View.GONE);
                    helpTooltipTextView.setText(null);
                }
            });

            helpTooltip.startAnimation(anim);

        }
    };

    /**
     * Greys the icon of a disabled menu item and clears the tint of an enabled one. mutate gives
     * this icon its own drawable state, so the color filter does not change other users of the
     * same drawable resource.
     */
    protected void updateMenuIcon(MenuItem menuItem) {
        Drawable drawable = menuItem.getIcon().mutate();
        if (menuItem.isEnabled()) {
            drawable.setColorFilter(null);
        } else {
            // SRC_IN keeps the icon's shape and fills it with light grey.
            drawable.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN); // Dim it
        }
        // Sets the mutated drawable back on the item so the tint takes effect.
        menuItem.setIcon(drawable);
    }

    /**
     * Builds the basal viewer from preferences. It shows the max rate, six standard rate rows, the
     * temp basal type, and four rows each for patterns A and B, then replaces whatever page 0
     * showed before. Any missing or empty string value is shown as "-".
     */
    private void createBasalViewer() {
        View basalViewer = viewerInflater.inflate(R.layout.page_pumpsettings_basal_viewer, null);

        // A second inflater from the same system service, used for the row layouts added in the
        // loops below.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        TextView maxBasalrateValue = (TextView) basalViewer.findViewById(R.id.max_basal_rate_value);
        final TextView maxBasalrateUnit = (TextView) basalViewer.findViewById(R.id.max_basal_rate_unit);

        // The default "" means a missing key and an empty saved value look the same, and both show
        // "-".
        if(sharedPreferences.getString("PumpSettings.Basal.MaxRate", "").length() ==  0){
            maxBasalrateValue.setText("-");
        }else {
            maxBasalrateValue.setText(sharedPreferences.getString("PumpSettings.Basal.MaxRate", ""));
        }
        maxBasalrateUnit.setText(R.string.mt_pumpsettings_unit_uh);

        LinearLayout standartBasalRatesValues = (LinearLayout) basalViewer.findViewById(R.id.standart_basal_rates_values);

        // Six rows read keys with a 1-based suffix. For example i=0 reads
        // "PumpSettings.Basal.StandardRates.Hrs.1" and "...Value.1", which are the same keys
        // EditorListStandart writes.
        for (int i = 0; i < 6 ; ++i) {

            final View standartBasalRatesRow =  layoutInflater.inflate(R.layout.list_item_pumpsettings_row_standart, null);
            final TextView standartBasalRatesHoursView = (TextView) standartBasalRatesRow.findViewById(R.id.row_hours);
            final TextView standartBasalRatesValueView = (TextView) standartBasalRatesRow.findViewById(R.id.row_value);

            if(sharedPreferences.getString("PumpSettings.Basal.StandardRates.Hrs."+String.valueOf(i+1), "").length() == 0){
                standartBasalRatesHoursView.setText("-");
            }else {
               standartBasalRatesHoursView.setText(sharedPreferences.getString("PumpSettings.Basal.StandardRates.Hrs."+String.valueOf(i+1), ""));
            }
            if(sharedPreferences.getString("PumpSettings.Basal.StandardRates.Value."+String.valueOf(i+1), "").length() == 0){
                standartBasalRatesValueView.setText("-");
            }else {
                standartBasalRatesValueView.setText(sharedPreferences.getString("PumpSettings.Basal.StandardRates.Value."+String.valueOf(i+1), ""));
            }

            standartBasalRatesValues.addView(standartBasalRatesRow);
        }

        final TextView tempBasalTypeView = (TextView) basalViewer.findViewById(R.id.temp_basal_type_value);

        // An int where 0, the default when the key is missing, shows "-", 1 shows the U/h unit and
        // 2 shows the percent unit. Any other value leaves the text from the layout.
        final int tempBasalTypeValue = sharedPreferences.getInt("PumpSettings.Basal.TempType", 0);

        switch (tempBasalTypeValue) {
            case 0:
                tempBasalTypeView.setText("-");
                break;
            case 1:
                tempBasalTypeView.setText(R.string.mt_pumpsettings_unit_uh);
                break;
            case 2:
                tempBasalTypeView.setText(R.string.mt_pumpsettings_unit_perc_bolus);
                break;
        }

        LinearLayout basalPatternsAValues = (LinearLayout) basalViewer.findViewById(R.id.basal_patterns_a_values);

        // One flag picks the enabled or disabled text color for every pattern row in both A and B.
        final boolean basalPatternsStatus = sharedPreferences.getBoolean("PumpSettings.Basal.Patterns", false);

        for (int i = 0; i < 4; ++i) {

            final View basalPatternsARow = layoutInflater.inflate(R.layout.list_item_pumpsettings_row, null);
            final TextView basalPatternsAHoursView = (TextView) basalPatternsARow.findViewById(R.id.row_hours);
            final TextView basalPatternsAValueView = (TextView) basalPatternsARow.findViewById(R.id.row_value);
            final TextView basalPatternsAUnitView = (TextView) basalPatternsARow.findViewById(R.id.row_unit);

            if(sharedPreferences.getString("PumpSettings.Basal.PatternsA.Hrs."+String.valueOf(i+1), "").length() == 0){
                basalPatternsAHoursView.setText("-");
            }else {
                basalPatternsAHoursView.setText(sharedPreferences.getString("PumpSettings.Basal.PatternsA.Hrs."+String.valueOf(i+1), ""));
            }
            if(sharedPreferences.getString("PumpSettings.Basal.PatternsA.Value."+String.valueOf(i+1), "").length() == 0){
                basalPatternsAValueView.setText("-");
            }else {
                basalPatternsAValueView.setText(sharedPreferences.getString("PumpSettings.Basal.PatternsA.Value."+String.valueOf(i+1), ""));
            }
            // Pattern rows take their unit from the temp basal type read above, using the same 0,
            // 1, 2 mapping.
            switch (tempBasalTypeValue) {
                case 0:
                    basalPatternsAUnitView.setText("-");
                    break;
                case 1:
                    basalPatternsAUnitView.setText(R.string.mt_pumpsettings_unit_uh);
                    break;
                case 2:
                    basalPatternsAUnitView.setText(R.string.mt_pumpsettings_unit_perc_bolus);
                    break;
            }

            if(basalPatternsStatus) {
                basalPatternsAHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                basalPatternsAValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                basalPatternsAUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            }else{
                basalPatternsAHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                basalPatternsAValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                basalPatternsAUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            }

            basalPatternsAValues.addView(basalPatternsARow);
        }

        LinearLayout basalPatternsBValues = (LinearLayout) basalViewer.findViewById(R.id.basal_patterns_b_values);

        for (int i = 0; i < 4; ++i) {

            View basalPatternsBRow = layoutInflater.inflate(R.layout.list_item_pumpsettings_row, null);
            final TextView basalPatternsBHoursView = (TextView) basalPatternsBRow.findViewById(R.id.row_hours);
            final TextView basalPatternsBValueView = (TextView) basalPatternsBRow.findViewById(R.id.row_value);
            final TextView basalPatternsBUnitView = (TextView) basalPatternsBRow.findViewById(R.id.row_unit);

            if(sharedPreferences.getString("PumpSettings.Basal.PatternsB.Hrs."+String.valueOf(i+1), "").length() == 0){
                basalPatternsBHoursView.setText("-");
            }else {
                basalPatternsBHoursView.setText(sharedPreferences.getString("PumpSettings.Basal.PatternsB.Hrs."+String.valueOf(i+1), ""));
            }
            if(sharedPreferences.getString("PumpSettings.Basal.PatternsB.Value."+String.valueOf(i+1), "").length() == 0){
                basalPatternsBValueView.setText("-");
            }else {
                basalPatternsBValueView.setText(sharedPreferences.getString("PumpSettings.Basal.PatternsB.Value."+String.valueOf(i+1), ""));
            }

            switch (tempBasalTypeValue) {
                case 0:
                    basalPatternsBUnitView.setText("-");
                    break;
                case 1:
                    basalPatternsBUnitView.setText(R.string.mt_pumpsettings_unit_uh);
                    break;
                case 2:
                    basalPatternsBUnitView.setText(R.string.mt_pumpsettings_unit_perc_bolus);
                    break;
            }

            if(basalPatternsStatus) {
                basalPatternsBHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                basalPatternsBValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                basalPatternsBUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            }else{
                basalPatternsBHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                basalPatternsBValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                basalPatternsBUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            }

            basalPatternsBValues.addView(basalPatternsBRow);
        }

        // Only one viewer page exists at a time. The old one is removed, the new one is added and
        // the scroll is reset to the top.
        viewerContainerViewGroup.removeAllViews();
        viewerContainerViewGroup.addView(basalViewer);
        viewerContainerViewGroup.scrollTo(0,0);

    }

    /**
     * Builds the bolus viewer from preferences. It shows the max bolus and easy bolus values, the
     * on/off options, the active insulin time, carb units with six carb-ratio rows, and BG units
     * with four insulin-sensitivity and four BG-target rows. Many of these sections are colored as
     * enabled or disabled by the wizard-setup flag.
     */
    private void createBolusViewer() {
        View bolusViewer = viewerInflater.inflate(R.layout.page_pumpsettings_bolus_viewer, null);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final TextView maxBolusValue = (TextView) bolusViewer.findViewById(R.id.max_bolus_value);
        final TextView maxBolusUnit = (TextView) bolusViewer.findViewById(R.id.max_bolus_unit);

        if(sharedPreferences.getString("PumpSettings.Bolus.Max", "").length() ==  0){
            maxBolusValue.setText("-");
        }else {
            maxBolusValue.setText(sharedPreferences.getString("PumpSettings.Bolus.Max", ""));
        }
        maxBolusUnit.setText(R.string.mt_pumpsettings_unit_units);


        final TextView easyBolusValue = (TextView) bolusViewer.findViewById(R.id.easy_bolus_value);
        final TextView easyBolusUnit = (TextView) bolusViewer.findViewById(R.id.easy_bolus_unit);

        // Only changes the color of the easy bolus value and unit. The value text is shown either
        // way.
        final boolean easyBolusStatus = sharedPreferences.getBoolean("PumpSettings.Bolus.Easy.Checked", false);

        if(easyBolusStatus) {
            easyBolusValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            easyBolusUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            easyBolusValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            easyBolusUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }

        if(sharedPreferences.getString("PumpSettings.Bolus.Easy.Value", "").length() ==  0){
            easyBolusValue.setText("-");
        }else {
            easyBolusValue.setText(sharedPreferences.getString("PumpSettings.Bolus.Easy.Value", ""));
        }
        easyBolusUnit.setText(R.string.mt_pumpsettings_unit_units);


        final TextView dualSquareView = (TextView) bolusViewer.findViewById(R.id.dual_square);

        final boolean dualSquareStatus = sharedPreferences.getBoolean("PumpSettings.Bolus.DualSquareOption", false);

        // These boolean options are shown as fixed on/off sentences rather than as values.
        if(dualSquareStatus) {
            dualSquareView.setText("Dual/Square Option is on");
        }else{
            dualSquareView.setText("Dual/Square Option is off");
        }

        final TextView bgReminderView = (TextView) bolusViewer.findViewById(R.id.bg_reminder);

        final boolean bgReminderStatus = sharedPreferences.getBoolean("PumpSettings.Bolus.BGReminder", false);

        if(bgReminderStatus) {
            bgReminderView.setText("BG Reminder is on");
        }else{
            bgReminderView.setText("BG Reminder is off");
        }


        // Read once and reused to color the active insulin, carb units, carb ratios, BG units,
        // sensitivity and target sections.
        final boolean bolusSetupWizardStatus = sharedPreferences.getBoolean("PumpSettings.Bolus.WizardSetup", false);

        final TextView activeInsullinValue = (TextView) bolusViewer.findViewById(R.id.active_insulin_value);
        final TextView activeInsullinUnit = (TextView) bolusViewer.findViewById(R.id.active_insulin_unit);

        if(sharedPreferences.getString("PumpSettings.Bolus.ActiveInsulinTime", "").length() ==  0){
            activeInsullinValue.setText("-");
        }else {
            activeInsullinValue.setText(sharedPreferences.getString("PumpSettings.Bolus.ActiveInsulinTime", ""));
        }
        activeInsullinUnit.setText(R.string.mt_pumpsettings_unit_hrs);

        if(bolusSetupWizardStatus) {
            activeInsullinValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            activeInsullinUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            activeInsullinValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            activeInsullinUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }

        final TextView carbUnitsValue = (TextView) bolusViewer.findViewById(R.id.carb_units);
        // Same 0, 1, 2 mapping as the other unit ints. 0 or a missing key shows "-", 1 shows grams
        // and 2 shows exchanges. The same value labels every carb ratio row.
        final int carbUnitsValueInt = sharedPreferences.getInt("PumpSettings.Bolus.CarbUnits", 0);

        switch (carbUnitsValueInt) {
            case 0:
                carbUnitsValue.setText("-");
                break;
            case 1:
                carbUnitsValue.setText(R.string.mt_pumpsettings_unit_grams);
                break;
            case 2:
                carbUnitsValue.setText(R.string.mt_pumpsettings_unit_exch);
                break;
        }

        if(bolusSetupWizardStatus) {
            carbUnitsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            carbUnitsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }


        LinearLayout carbRatiosValues = (LinearLayout) bolusViewer.findViewById(R.id.carb_ratios);

        // Six carb ratio rows with keys ".Hrs.1" to ".Hrs.6" and ".Value.1" to ".Value.6", written
        // per row by EditorList.
        for (int i = 0; i < 6 ; ++i) {

            final View carbRatiosRow =  layoutInflater.inflate(R.layout.list_item_pumpsettings_row, null);
            final TextView carbRatiosHoursView = (TextView) carbRatiosRow.findViewById(R.id.row_hours);
            final TextView carbRatiosValueView = (TextView) carbRatiosRow.findViewById(R.id.row_value);
            final TextView carbRatiosUnitView = (TextView) carbRatiosRow.findViewById(R.id.row_unit);

            if(sharedPreferences.getString("PumpSettings.Bolus.CarbRatios.Hrs."+String.valueOf(i+1), "").length() == 0){
                carbRatiosHoursView.setText("-");
            }else {
                carbRatiosHoursView.setText(sharedPreferences.getString("PumpSettings.Bolus.CarbRatios.Hrs."+String.valueOf(i+1), ""));
            }
            if(sharedPreferences.getString("PumpSettings.Bolus.CarbRatios.Value."+String.valueOf(i+1), "").length() == 0){
                carbRatiosValueView.setText("-");
            }else {
                carbRatiosValueView.setText(sharedPreferences.getString("PumpSettings.Bolus.CarbRatios.Value."+String.valueOf(i+1), ""));
            }

            switch (carbUnitsValueInt) {
                case 0:
                    carbRatiosUnitView.setText("-");
                    break;
                case 1:
                    carbRatiosUnitView.setText(R.string.mt_pumpsettings_unit_grams);
                    break;
                case 2:
                    carbRatiosUnitView.setText(R.string.mt_pumpsettings_unit_exch);
                    break;
            }

            if(bolusSetupWizardStatus) {
                carbRatiosHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                carbRatiosValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                carbRatiosUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            }else{
                carbRatiosHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                carbRatiosValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                carbRatiosUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            }

            carbRatiosValues.addView(carbRatiosRow);
        }

        final TextView bgUnitsValue = (TextView) bolusViewer.findViewById(R.id.bg_units);
        // BG units: 1 shows mg/dL and 2 shows mmol/L. This one value also labels the sensitivity
        // and target rows below.
        final int bgUnitsValueInt = sharedPreferences.getInt("PumpSettings.Bolus.BGUnits", 0);

        switch (bgUnitsValueInt) {
            case 0:
                bgUnitsValue.setText("-");
                break;
            case 1:
                bgUnitsValue.setText(R.string.mt_pumpsettings_unit_mg_dl);
                break;
            case 2:
                bgUnitsValue.setText(R.string.mt_pumpsettings_unit_mmol_l);
                break;
        }

        if(bolusSetupWizardStatus) {
            bgUnitsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            bgUnitsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }


        LinearLayout insulinSensitivityValues = (LinearLayout) bolusViewer.findViewById(R.id.insulin_sensitivity);

        // Four insulin sensitivity rows, indexed 1 to 4 in their keys.
        for (int i = 0; i < 4 ; ++i) {

            final View insulinSensitivityRow = layoutInflater.inflate(R.layout.list_item_pumpsettings_row, null);
            final TextView insulinSensitivityHoursView = (TextView) insulinSensitivityRow.findViewById(R.id.row_hours);
            final TextView insulinSensitivityValueView = (TextView) insulinSensitivityRow.findViewById(R.id.row_value);
            final TextView insulinSensitivityUnitView = (TextView) insulinSensitivityRow.findViewById(R.id.row_unit);

            if(sharedPreferences.getString("PumpSettings.Bolus.InsulinSensitivity.Hrs."+String.valueOf(i+1), "").length() == 0){
                insulinSensitivityHoursView.setText("-");
            }else {
                insulinSensitivityHoursView.setText(sharedPreferences.getString("PumpSettings.Bolus.InsulinSensitivity.Hrs."+String.valueOf(i+1), ""));
            }
            if(sharedPreferences.getString("PumpSettings.Bolus.InsulinSensitivity.Value."+String.valueOf(i+1), "").length() == 0){
                insulinSensitivityValueView.setText("-");
            }else {
                insulinSensitivityValueView.setText(sharedPreferences.getString("PumpSettings.Bolus.InsulinSensitivity.Value."+String.valueOf(i+1), ""));
            }

            switch (bgUnitsValueInt) {
                case 0:
                    insulinSensitivityUnitView.setText("-");
                    break;
                case 1:
                    insulinSensitivityUnitView.setText(R.string.mt_pumpsettings_unit_mg_dl);
                    break;
                case 2:
                    insulinSensitivityUnitView.setText(R.string.mt_pumpsettings_unit_mmol_l);
                    break;
            }

            if(bolusSetupWizardStatus) {
                insulinSensitivityHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                insulinSensitivityValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                insulinSensitivityUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            }else{
                insulinSensitivityHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                insulinSensitivityValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                insulinSensitivityUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            }

            insulinSensitivityValues.addView(insulinSensitivityRow);

        }


        LinearLayout bgTargetsValues = (LinearLayout) bolusViewer.findViewById(R.id.bg_targets);

        // Four BG target rows, built with the same pattern and the same BG-unit label.
        for (int i = 0; i < 4 ; ++i) {

            final View bgTargetsRow = layoutInflater.inflate(R.layout.list_item_pumpsettings_row, null);
            final TextView bgTargetsHoursView = (TextView) bgTargetsRow.findViewById(R.id.row_hours);
            final TextView bgTargetsValueView = (TextView) bgTargetsRow.findViewById(R.id.row_value);
            final TextView bgTargetsUnitView = (TextView) bgTargetsRow.findViewById(R.id.row_unit);

            if(sharedPreferences.getString("PumpSettings.Bolus.BGTargets.Hrs."+String.valueOf(i+1), "").length() == 0){
                bgTargetsHoursView.setText("-");
            }else {
                bgTargetsHoursView.setText(sharedPreferences.getString("PumpSettings.Bolus.BGTargets.Hrs."+String.valueOf(i+1), ""));
            }
            if(sharedPreferences.getString("PumpSettings.Bolus.BGTargets.Value."+String.valueOf(i+1), "").length() == 0){
                bgTargetsValueView.setText("-");
            }else {
                bgTargetsValueView.setText(sharedPreferences.getString("PumpSettings.Bolus.BGTargets.Value."+String.valueOf(i+1), ""));
            }

            switch (bgUnitsValueInt) {
                case 0:
                    bgTargetsUnitView.setText("-");
                    break;
                case 1:
                    bgTargetsUnitView.setText(R.string.mt_pumpsettings_unit_mg_dl);
                    break;
                case 2:
                    bgTargetsUnitView.setText(R.string.mt_pumpsettings_unit_mmol_l);
                    break;
            }

            if(bolusSetupWizardStatus) {
                bgTargetsHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                bgTargetsValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                bgTargetsUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            }else{
                bgTargetsHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                bgTargetsValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                bgTargetsUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            }

            bgTargetsValues.addView(bgTargetsRow);

        }

        viewerContainerViewGroup.removeAllViews();
        viewerContainerViewGroup.addView(bolusViewer);
        viewerContainerViewGroup.scrollTo(0,0);

    }

    /**
     * Builds the sensor viewer from preferences. It shows the sensor and glucose-alert states, one
     * glucose-limits row, the repeat and reminder values, the sensor BG units, and the transmitter
     * ID and weak-signal values labelled with those units.
     */
    private void createSensorViewer() {
        View sensorViewer = viewerInflater.inflate(R.layout.page_pumpsettings_sensor_viewer, null);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        final TextView sensorView = (TextView) sensorViewer.findViewById(R.id.sensor);

        final boolean sensorStatus = sharedPreferences.getBoolean("PumpSettings.Sensor.Sensor", false);

        if(sensorStatus) {
            sensorView.setText("Sensor is on");
        }else{
            sensorView.setText("Sensor is off");
        }

        final TextView glucoseAlertsView = (TextView) sensorViewer.findViewById(R.id.glucose_alerts);

        final boolean glucoseAlertsStatus = sharedPreferences.getBoolean("PumpSettings.Sensor.GlucoseAlerts", false);

        if(glucoseAlertsStatus) {
            glucoseAlertsView.setText("Glucose Alerts is on");
        }else{
            glucoseAlertsView.setText("Glucose Alerts is off");
        }


        final LinearLayout sensorGlucoseLimitsValues = (LinearLayout) sensorViewer.findViewById(R.id.sensor_glucose_limits);

        // Runs exactly once. Unlike the other row sections its keys have no index suffix, matching
        // the ".Hrs" and ".Value" keys EditorDoubleText writes.
        for (int i = 0; i < 1; ++i) {

            final View sensorGlucoseLimitsRow = layoutInflater.inflate(R.layout.list_item_pumpsettings_row, null);
            final TextView sensorGlucoseLimitsHoursView = (TextView) sensorGlucoseLimitsRow.findViewById(R.id.row_hours);
            final TextView sensorGlucoseLimitsValueView = (TextView) sensorGlucoseLimitsRow.findViewById(R.id.row_value);
            final TextView sensorGlucoseLimitsUnitView = (TextView) sensorGlucoseLimitsRow.findViewById(R.id.row_unit);

            if(sharedPreferences.getString("PumpSettings.Sensor.GlucoseLimits.Hrs", "").length() == 0){
                sensorGlucoseLimitsHoursView.setText("-");
            }else {
                sensorGlucoseLimitsHoursView.setText(sharedPreferences.getString("PumpSettings.Sensor.GlucoseLimits.Hrs", ""));
            }
            if(sharedPreferences.getString("PumpSettings.Sensor.GlucoseLimits.Value", "").length() == 0){
                sensorGlucoseLimitsValueView.setText("-");
            }else {
                sensorGlucoseLimitsValueView.setText(sharedPreferences.getString("PumpSettings.Sensor.GlucoseLimits.Value", ""));
            }

            // This label is always the mg/dL resource, whatever the stored sensor BG units are.
            sensorGlucoseLimitsUnitView.setText(R.string.mt_pumpsettings_unit_mg_dl);

            // The glucose-alerts flag, not the sensor flag, decides whether the limits row is
            // shown in the enabled color.
            if(glucoseAlertsStatus) {
                sensorGlucoseLimitsHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                sensorGlucoseLimitsValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
                sensorGlucoseLimitsUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            }else{
                sensorGlucoseLimitsHoursView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                sensorGlucoseLimitsValueView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
                sensorGlucoseLimitsUnitView.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            }

            sensorGlucoseLimitsValues.addView(sensorGlucoseLimitsRow);

        }

        final TextView hiRepeatView = (TextView) sensorViewer.findViewById(R.id.hi_repeat);

        // Repeat and reminder values are plain strings shown as stored, with "-" when empty.
        if(sharedPreferences.getString("PumpSettings.Sensor.HiRepeat", "").length() ==  0){
            hiRepeatView.setText("-");
        }else {
            hiRepeatView.setText(sharedPreferences.getString("PumpSettings.Sensor.HiRepeat", ""));
        }


        final TextView loRepeatView = (TextView) sensorViewer.findViewById(R.id.lo_repeat);

        if(sharedPreferences.getString("PumpSettings.Sensor.LoRepeat", "").length() ==  0){
            loRepeatView.setText("-");
        }else {
            loRepeatView.setText(sharedPreferences.getString("PumpSettings.Sensor.LoRepeat", ""));
        }


        final TextView calRepeatView = (TextView) sensorViewer.findViewById(R.id.cal_repeat);

        if(sharedPreferences.getString("PumpSettings.Sensor.CalRepeat", "").length() ==  0){
            calRepeatView.setText("-");
        }else {
            calRepeatView.setText(sharedPreferences.getString("PumpSettings.Sensor.CalRepeat", ""));
        }


        final TextView calReminderView = (TextView) sensorViewer.findViewById(R.id.cal_reminder);

        if(sharedPreferences.getString("PumpSettings.Sensor.CalReminder", "").length() ==  0){
            calReminderView.setText("-");
        }else {
            calReminderView.setText(sharedPreferences.getString("PumpSettings.Sensor.CalReminder", ""));
        }

        final TextView sensorBgUnitsView = (TextView) sensorViewer.findViewById(R.id.sensor_bg_units);
        // Read once and used for the BG-units text and as the unit label after the transmitter ID
        // and weak-signal values. This matches how EditorText labels those two items from
        // Sensor.BGUnits.
        final int sensorBgUnits = sharedPreferences.getInt("PumpSettings.Sensor.BGUnits", 0);

        switch (sensorBgUnits) {
            case 0:
                sensorBgUnitsView.setText("-");
                break;
            case 1:
                sensorBgUnitsView.setText(R.string.mt_pumpsettings_unit_mg_dl);
                break;
            case 2:
                sensorBgUnitsView.setText(R.string.mt_pumpsettings_unit_mmol_l);
                break;
        }

        final TextView transmitterIdView = (TextView) sensorViewer.findViewById(R.id.transmitter_id);
        final TextView transmitterIdUnitView = (TextView) sensorViewer.findViewById(R.id.transmitter_id_unit);

        if(sharedPreferences.getString("PumpSettings.Sensor.TransmitterID", "").length() ==  0){
            transmitterIdView.setText("-");
        }else {
            transmitterIdView.setText(sharedPreferences.getString("PumpSettings.Sensor.TransmitterID", ""));
        }

        switch (sensorBgUnits) {
            case 0:
                transmitterIdUnitView.setText("-");
                break;
            case 1:
                transmitterIdUnitView.setText(R.string.mt_pumpsettings_unit_mg_dl);
                break;
            case 2:
                transmitterIdUnitView.setText(R.string.mt_pumpsettings_unit_mmol_l);
                break;
        }

        final TextView weakSignalView = (TextView) sensorViewer.findViewById(R.id.weak_signal);
        final TextView weakSignalUnitView = (TextView) sensorViewer.findViewById(R.id.weak_signal_unit);

        if(sharedPreferences.getString("PumpSettings.Sensor.WeakSignal", "").length() ==  0){
            weakSignalView.setText("-");
        }else {
            weakSignalView.setText(sharedPreferences.getString("PumpSettings.Sensor.WeakSignal", ""));
        }

        switch (sensorBgUnits) {
            case 0:
                weakSignalUnitView.setText("-");
                break;
            case 1:
                weakSignalUnitView.setText(R.string.mt_pumpsettings_unit_mg_dl);
                break;
            case 2:
                weakSignalUnitView.setText(R.string.mt_pumpsettings_unit_mmol_l);
                break;
        }

        viewerContainerViewGroup.removeAllViews();
        viewerContainerViewGroup.addView(sensorViewer);
        viewerContainerViewGroup.scrollTo(0,0);

    }

    /**
     * Builds the utilities viewer from preferences. It shows the alert type, auto-off, the two
     * low-reservoir values with their own enable flags, and the meter and remote option IDs, each
     * colored by its checkbox flag.
     */
    private void createUtilitiesViewer() {
        View utilitiesViewer = viewerInflater.inflate(R.layout.page_pumpsettings_utilities_viewer, null);

        final TextView alertTypeView = (TextView) utilitiesViewer.findViewById(R.id.alert_type);

        if(sharedPreferences.getString("PumpSettings.Utilities.AlertType", "").length() ==  0){
            alertTypeView.setText("-");
        }else {
            alertTypeView.setText(sharedPreferences.getString("PumpSettings.Utilities.AlertType", ""));
        }


        final TextView autoOffValue = (TextView) utilitiesViewer.findViewById(R.id.auto_off_value);
        final TextView autoOffUnit = (TextView) utilitiesViewer.findViewById(R.id.auto_off_unit);

        final boolean autoOffStatus = sharedPreferences.getBoolean("PumpSettings.Utilities.AutoOff.Checked", false);

        if(autoOffStatus) {
            autoOffValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            autoOffUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            autoOffValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            autoOffUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }

        // Auto-off has a ".Checked" flag and a ".Value" string, the key pair that the checkbox
        // editors write.
        if(sharedPreferences.getString("PumpSettings.Utilities.AutoOff.Value", "").length() ==  0){
            autoOffValue.setText("-");
        }else {
            autoOffValue.setText(sharedPreferences.getString("PumpSettings.Utilities.AutoOff.Value", ""));
        }
        autoOffUnit.setText(R.string.mt_pumpsettings_unit_hrs);


        final TextView lowReservoirUnitsValue = (TextView) utilitiesViewer.findViewById(R.id.low_reservoir_units_value);
        final TextView lowReservoirUnitsUnit = (TextView) utilitiesViewer.findViewById(R.id.low_reservoir_units_unit);

        final TextView lowReservoirTimeValue = (TextView) utilitiesViewer.findViewById(R.id.low_reservoir_time_value);
        final TextView lowReservoirTimeUnit = (TextView) utilitiesViewer.findViewById(R.id.low_reservoir_time_unit);

        // The two flags with ".1" and ".2" suffixes match the keys EditorDoubleCheckboxText
        // writes. The first colors the units value and the second colors the time value.
        final boolean lowReservoirUnitsStatus = sharedPreferences.getBoolean("PumpSettings.Utilities.LowReservoir.Checked.1", false);
        final boolean lowReservoirTimeStatus = sharedPreferences.getBoolean("PumpSettings.Utilities.LowReservoir.Checked.2", false);

        if(lowReservoirUnitsStatus) {
            lowReservoirUnitsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            lowReservoirUnitsUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            lowReservoirUnitsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            lowReservoirUnitsUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }

        if(lowReservoirTimeStatus) {
            lowReservoirTimeValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
            lowReservoirTimeUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            lowReservoirTimeValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
            lowReservoirTimeUnit.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }

        if(sharedPreferences.getString("PumpSettings.Utilities.LowReservoir.Value.1", "").length() ==  0){
            lowReservoirUnitsValue.setText("-");
        }else {
            lowReservoirUnitsValue.setText(sharedPreferences.getString("PumpSettings.Utilities.LowReservoir.Value.1", ""));
        }

        if(sharedPreferences.getString("PumpSettings.Utilities.LowReservoir.Value.2", "").length() ==  0){
            lowReservoirTimeValue.setText("-");
        }else {
            lowReservoirTimeValue.setText(sharedPreferences.getString("PumpSettings.Utilities.LowReservoir.Value.2", ""));
        }
        // Unit labels are set whether or not their values are empty.
        lowReservoirUnitsUnit.setText(R.string.mt_pumpsettings_unit_uc_units);
        lowReservoirTimeUnit.setText(R.string.mt_pumpsettings_unit_time);

        final TextView meterOptionsValue = (TextView) utilitiesViewer.findViewById(R.id.meter_options);

        final boolean meterOptionsStatus = sharedPreferences.getBoolean("PumpSettings.Utilities.MeterOptions.Checked", false);

        if(meterOptionsStatus) {
            meterOptionsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            meterOptionsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }

        if(sharedPreferences.getString("PumpSettings.Utilities.MeterOptions.Value", "").length() ==  0){
            meterOptionsValue.setText("-");
        }else {
            // A non-empty ID is shown with an "ID " prefix. For example a stored "123" is shown as
            // "ID 123".
            meterOptionsValue.setText("ID "+sharedPreferences.getString("PumpSettings.Utilities.MeterOptions.Value", ""));
        }


        final TextView remoteOptionsValue = (TextView) utilitiesViewer.findViewById(R.id.remote_options);

        final boolean remoteOptionsStatus = sharedPreferences.getBoolean("PumpSettings.Utilities.RemoteOptions.Checked", false);

        if(remoteOptionsStatus) {
            remoteOptionsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_enabled));
        }else{
            remoteOptionsValue.setTextColor(getResources().getColor(R.color.mt_pump_settings_patterns_disabled));
        }

        if(sharedPreferences.getString("PumpSettings.Utilities.RemoteOptions.Value", "").length() ==  0){
            remoteOptionsValue.setText("-");
        }else {
            remoteOptionsValue.setText("ID "+sharedPreferences.getString("PumpSettings.Utilities.RemoteOptions.Value", ""));
        }

        // The utilities page replaces the previous viewer page in the same way as the other
        // builders.
        viewerContainerViewGroup.removeAllViews();
        viewerContainerViewGroup.addView(utilitiesViewer);
        viewerContainerViewGroup.scrollTo(0,0);

    }

    /**
     * Chooses an editor class by the item's runtime type in this order, and the first matching
     * branch wins. Checkbox items, one-of items and unrecognised types get null, and the caller
     * then leaves the list page showing.
     */
    private Editor createNewEditor(PumpSettings.Item item) {
        Editor editor = null;
        if (item instanceof PumpSettings.ItemCheckbox) {
            // Checkbox items have no editor
        } else if (item instanceof PumpSettings.ItemText) {
            editor = new EditorText(this, (PumpSettings.ItemText) item);
         } else if (item instanceof PumpSettings.ItemDoubleText) {
            editor = new EditorDoubleText(this, (PumpSettings.ItemDoubleText) item);
        } else if (item instanceof PumpSettings.ItemCheckboxText) {
            editor = new EditorCheckboxText(this, (PumpSettings.ItemCheckboxText) item);
        } else if (item instanceof PumpSettings.ItemCheckboxDigit) {
            editor = new EditorCheckboxDigit(this, (PumpSettings.ItemCheckboxDigit) item);
        } else if (item instanceof PumpSettings.ItemDoubleCheckboxText) {
            editor = new EditorDoubleCheckboxText(this, (PumpSettings.ItemDoubleCheckboxText) item);
        } else if (item instanceof PumpSettings.ItemList) {
            editor = new EditorList(this, (PumpSettings.ItemList) item);
        } else if (item instanceof PumpSettings.ItemListStandart){
            editor = new EditorListStandart(this, (PumpSettings.ItemListStandart) item);
        } else if (item instanceof PumpSettings.ItemOneOf) {
            // One-of items have no editor
        } else if (item instanceof PumpSettings.ItemSelect) {
            editor = new EditorSelect(this, (PumpSettings.ItemSelect) item);
        }
        return editor;
    }

    /**
     * Base of every editor page. The activity calls inflate into the editor container, and the OK
     * button later calls saveChanges and then hideEditor. Subclasses keep references to the
     * inflated widgets, so saveChanges must only run after inflate.
     */
    private abstract static class Editor {

        protected PumpSettingsActivity activity;
        protected LayoutInflater layoutInflater;
        /**
         * Same preferences as the activity's, so values saved here are what the viewers and list
         * read.
         */
        protected SharedPreferences sp;
        protected TextView titleView;
        protected Button okButton;
        protected Button cancelButton;

        public Editor(PumpSettingsActivity activity) {
            this.activity = activity;
            // Taken from the activity, so editor layouts inflate with the activity's theme.
            layoutInflater = activity.getLayoutInflater();
            sp = Preferences.getPreferences(activity);
        }

        public abstract void inflate(ViewGroup vg);

        public abstract void saveChanges();

        /**
         * Must be called after the editor layout has been inflated into vg, because it finds the
         * title and buttons by id there. The title is optional. The OK and Cancel buttons are
         * required, because their listeners are set without null checks.
         */
        protected void initAfterInflate(ViewGroup vg, int titleResId) {
            titleView = (TextView) vg.findViewById(R.id.title);
            okButton = (Button) vg.findViewById(R.id.ok);
            cancelButton = (Button) vg.findViewById(R.id.cancel);

            if (null != titleView) {
                titleView.setText(activity.getString(titleResId));
            }

            // OK saves before hiding, so the list refresh in hideEditor already sees the new
            // values.
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveChanges();
                    activity.hideEditor(v);
                }
            });
            // Cancel only hides. Nothing typed into the editor is written.
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hideEditor(v);
                }
            });
        }
    }

    /**
     * Edits a single string stored under "PumpSettings." plus the item key, with an optional unit
     * label after the field.
     */
    private static class EditorText extends Editor {

        protected PumpSettings.ItemText item;
        protected EditText valueView;
        protected TextView unitView;

        public EditorText(PumpSettingsActivity activity, PumpSettings.ItemText item) {
            super(activity);

            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            // The two-argument inflate attaches the layout to vg. That is why the widgets are then
            // found through vg.
            layoutInflater.inflate(R.layout.editor_pumpsettings_text, vg);

            initAfterInflate(vg, item.titleResId);

            valueView = (EditText) vg.findViewById(R.id.value);
            unitView = (TextView) vg.findViewById(R.id.unit);

            valueView.setText(sp.getString("PumpSettings." + item.key, ""));

            // These two keys take their unit from the stored sensor BG units through
            // PumpSettings.getUnit, where 0 means no unit and hides the label. Every other item
            // uses its fixed unitResId.
            if("Sensor.TransmitterID".equals(item.key) || "Sensor.WeakSignal".equals(item.key)){
                if (PumpSettings.getUnit("Sensor.BGUnits") != 0) {
                    unitView.setVisibility(View.VISIBLE);
                    unitView.setText(activity.getString(PumpSettings.getUnit("Sensor.BGUnits")));
                }else{
                    unitView.setVisibility(View.GONE);
                }
            }else {
                if (item.unitResId != 0) {
                    unitView.setVisibility(View.VISIBLE);
                    unitView.setText(activity.getString(item.unitResId));
                } else {
                    unitView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();
            // The value is trimmed before storing. An empty field stores "", which the viewers
            // show as "-".
            editor.putString("PumpSettings." + item.key, valueView.getText().toString().trim());
            editor.apply();

            // Logs an analytics event that names the edited setting by its title string. The title
            // is resolved through the application context.
            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }

    /**
     * Edits one hours/value pair stored under the item key with ".Hrs" and ".Value" suffixes and
     * no row index.
     */
    private static class EditorDoubleText extends Editor {

        protected PumpSettings.ItemDoubleText item;
        protected EditText hrsView;
        protected EditText valueView;
        protected TextView unitView;

        public EditorDoubleText(PumpSettingsActivity activity, PumpSettings.ItemDoubleText item) {
            super(activity);

            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            layoutInflater.inflate(R.layout.editor_pumpsettings_double_text, vg);

            initAfterInflate(vg, item.titleResId);

            hrsView = (EditText) vg.findViewById(R.id.hrs);
            valueView = (EditText) vg.findViewById(R.id.value);
            unitView = (TextView) vg.findViewById(R.id.unit);

            hrsView.setText(sp.getString("PumpSettings." + item.key + ".Hrs", ""));
            valueView.setText(sp.getString("PumpSettings." + item.key + ".Value", ""));

            // A unitResId of 0 hides the unit label; otherwise the label shows that string.
            if (item.unitResId == 0) {
                unitView.setVisibility(View.GONE);
            } else {
                unitView.setText(activity.getString(item.unitResId));
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();

            // If both fields are blank after trimming, both are stored empty and the viewer shows
            // "-". If only one is filled, the other is stored as "0". For example, hours "" and
            // value " 5 " store Hrs "0" and Value "5".
            if(hrsView.getText().toString().trim().length() == 0 && valueView.getText().toString().trim().length() == 0){
                editor.putString("PumpSettings." + item.key + ".Hrs", hrsView.getText().toString().trim());
                editor.putString("PumpSettings." + item.key + ".Value", valueView.getText().toString().trim());
            }else{
                editor.putString("PumpSettings." + item.key + ".Hrs", hrsView.getText().toString().trim().length() > 0 ? hrsView.getText().toString().trim() : "0");
                editor.putString("PumpSettings." + item.key + ".Value", valueView.getText().toString().trim().length() > 0 ? valueView.getText().toString().trim() : "0");
            }
            // apply writes both keys together in one asynchronous commit.
            editor.apply();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }

    /**
     * Edits a checkbox flag stored under ".Checked" and a string value stored under ".Value", with
     * optional unit labels before and after the field.
     */
    private static class EditorCheckboxText extends Editor {

        protected PumpSettings.ItemCheckboxText item;
        protected CheckBox checkBoxView;
        protected EditText valueView;
        protected TextView unitBeforeView;
        protected TextView unitAfterView;

        public EditorCheckboxText(PumpSettingsActivity activity, PumpSettings.ItemCheckboxText item) {
            super(activity);

            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            layoutInflater.inflate(R.layout.editor_pumpsettings_checkbox_text, vg);

            initAfterInflate(vg, item.titleResId);

            checkBoxView = (CheckBox) vg.findViewById(R.id.checkbox);
            valueView = (EditText) vg.findViewById(R.id.value);
            unitBeforeView = (TextView) vg.findViewById(R.id.unit_before);
            unitAfterView = (TextView) vg.findViewById(R.id.unit_after);

            // A missing flag loads as unchecked and a missing value loads as an empty field.
            checkBoxView.setChecked(sp.getBoolean("PumpSettings." + item.key + ".Checked", false));
            checkBoxView.setText(activity.getString(item.checkboxTitleResId));
            valueView.setText(sp.getString("PumpSettings." + item.key + ".Value", ""));

            if (item.unitBeforeResId == 0) {
                unitBeforeView.setVisibility(View.GONE);
            } else {
                unitBeforeView.setText(activity.getString(item.unitBeforeResId));
            }
            if (item.unitAfterResId == 0) {
                unitAfterView.setVisibility(View.GONE);
            } else {
                unitAfterView.setText(activity.getString(item.unitAfterResId));
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();
            // The flag and the trimmed text are saved independently. An unchecked box still keeps
            // its value, and the viewers only grey it out.
            editor.putBoolean("PumpSettings." + item.key + ".Checked", checkBoxView.isChecked());
            editor.putString("PumpSettings." + item.key + ".Value", valueView.getText().toString().trim());
            editor.apply();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }

    /**
     * Uses the same keys and save logic as EditorCheckboxText but inflates the digit layout. The
     * two can edit the same kind of keys without conflict.
     */
    private static class EditorCheckboxDigit extends Editor {

        protected PumpSettings.ItemCheckboxDigit item;
        protected CheckBox checkBoxView;
        protected EditText valueView;
        protected TextView unitBeforeView;
        protected TextView unitAfterView;

        public EditorCheckboxDigit(PumpSettingsActivity activity, PumpSettings.ItemCheckboxDigit item) {
            super(activity);

            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            layoutInflater.inflate(R.layout.editor_pumpsettings_checkbox_digit, vg);

            initAfterInflate(vg, item.titleResId);

            checkBoxView = (CheckBox) vg.findViewById(R.id.checkbox);
            valueView = (EditText) vg.findViewById(R.id.value);
            unitBeforeView = (TextView) vg.findViewById(R.id.unit_before);
            unitAfterView = (TextView) vg.findViewById(R.id.unit_after);

            checkBoxView.setChecked(sp.getBoolean("PumpSettings." + item.key + ".Checked", false));
            checkBoxView.setText(activity.getString(item.checkboxTitleResId));
            valueView.setText(sp.getString("PumpSettings." + item.key + ".Value", ""));

            if (item.unitBeforeResId == 0) {
                unitBeforeView.setVisibility(View.GONE);
            } else {
                unitBeforeView.setText(activity.getString(item.unitBeforeResId));
            }
            if (item.unitAfterResId == 0) {
                unitAfterView.setVisibility(View.GONE);
            } else {
                unitAfterView.setText(activity.getString(item.unitAfterResId));
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("PumpSettings." + item.key + ".Checked", checkBoxView.isChecked());
            editor.putString("PumpSettings." + item.key + ".Value", valueView.getText().toString().trim());
            editor.apply();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }

    /**
     * Edits two independent checkbox/value pairs stored with ".Checked.1", ".Value.1",
     * ".Checked.2" and ".Value.2", as read by the low-reservoir part of the utilities viewer.
     */
    private static class EditorDoubleCheckboxText extends Editor {

        protected PumpSettings.ItemDoubleCheckboxText item;
        protected CheckBox checkBoxView1;
        protected EditText valueView1;
        protected TextView unitView1;
        protected CheckBox checkBoxView2;
        protected EditText valueView2;
        protected TextView unitView2;

        public EditorDoubleCheckboxText(PumpSettingsActivity activity, PumpSettings.ItemDoubleCheckboxText item) {
            super(activity);

            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            layoutInflater.inflate(R.layout.editor_pumpsettings_double_checkbox_text, vg);

            initAfterInflate(vg, item.titleResId);

            checkBoxView1 = (CheckBox) vg.findViewById(R.id.checkbox1);
            valueView1 = (EditText) vg.findViewById(R.id.value1);
            unitView1 = (TextView) vg.findViewById(R.id.unit1);

            checkBoxView2 = (CheckBox) vg.findViewById(R.id.checkbox2);
            valueView2 = (EditText) vg.findViewById(R.id.value2);
            unitView2 = (TextView) vg.findViewById(R.id.unit2);

            checkBoxView1.setChecked(sp.getBoolean("PumpSettings." + item.key + ".Checked.1", false));
            valueView1.setText(sp.getString("PumpSettings." + item.key + ".Value.1", ""));

            if (item.unitResId1 == 0) {
                unitView1.setVisibility(View.GONE);
            } else {
                unitView1.setText(activity.getString(item.unitResId1));
            }

            checkBoxView2.setChecked(sp.getBoolean("PumpSettings." + item.key + ".Checked.2", false));
            valueView2.setText(sp.getString("PumpSettings." + item.key + ".Value.2", ""));

            if (item.unitResId2 == 0) {
                unitView2.setVisibility(View.GONE);
            } else {
                unitView2.setText(activity.getString(item.unitResId2));
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();
            // Both pairs go into one editor and one apply, so they are written together.
            editor.putBoolean("PumpSettings." + item.key + ".Checked.1", checkBoxView1.isChecked());
            editor.putString("PumpSettings." + item.key + ".Value.1", valueView1.getText().toString().trim());

            editor.putBoolean("PumpSettings." + item.key + ".Checked.2", checkBoxView2.isChecked());
            editor.putString("PumpSettings." + item.key + ".Value.2", valueView2.getText().toString().trim());
            editor.apply();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }

    /**
     * Edits item.size rows of hours and value, stored with 1-based row suffixes such as ".Hrs.3"
     * and ".Value.3". Each row's unit label comes from the setting named by item.unitDependsOn.
     */
    private static class EditorList extends Editor {

        protected PumpSettings.ItemList item;
        protected ViewGroup itemsContainer;
        /**
         * Parallel lists filled in row order by inflate. saveChanges reads row n from index n, so
         * inflate must run first and exactly once per editor.
         */
        protected ArrayList<EditText> hrsViews = new ArrayList<EditText>();
        protected ArrayList<EditText> valueViews = new ArrayList<EditText>();

        public EditorList(PumpSettingsActivity activity, PumpSettings.ItemList item) {
            super(activity);
            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            layoutInflater.inflate(R.layout.editor_pumpsettings_list, vg);

            initAfterInflate(vg, item.titleResId);

            itemsContainer = (ViewGroup) vg.findViewById(R.id.items_container);

            final int len = item.size;
            for (int n = 0; n < len; n++) {
                EditText hrsView;
                EditText valueView;
                TextView unitView;

                // Inflating with attachToRoot false returns the row itself rather than the
                // container. The row is added explicitly at the end of the loop.
                final ViewGroup layout = (ViewGroup) layoutInflater.
                        inflate(R.layout.editor_item_pumpsettings_list, itemsContainer, false);

                TextView indexView = (TextView) layout.findViewById(R.id.index);

                hrsView = (EditText) layout.findViewById(R.id.hrs);
                valueView = (EditText) layout.findViewById(R.id.value);
                unitView = (TextView)layout.findViewById(R.id.unit);

                // The row number shown to the user is n + 1, matching the key suffix. For example
                // the first row is labelled "1." and uses the ".1" keys.
                indexView.setText(String.valueOf(n + 1) + ".");

                hrsView.setText(sp.getString("PumpSettings." + item.key + ".Hrs." + String.valueOf(n + 1), ""));
                valueView.setText(sp.getString("PumpSettings." + item.key + ".Value." + String.valueOf(n + 1), ""));

                // A unit of 0 from PumpSettings.getUnit hides the label; otherwise the label shows
                // that string resource.
                if (PumpSettings.getUnit(item.unitDependsOn) != 0) {
                    unitView.setVisibility(View.VISIBLE);
                    unitView.setText(activity.getString(PumpSettings.getUnit(item.unitDependsOn)));
                }else{
                    unitView.setVisibility(View.GONE);
                }

                hrsViews.add(hrsView);
                valueViews.add(valueView);

                itemsContainer.addView(layout);
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();

            final int len = item.size;
            for (int n = 0; n < len; n++) {

                // Uses the same blank rule as EditorDoubleText, applied to each row. For example,
                // a row 2 with hours "6" and an empty value stores ".Hrs.2" as "6" and ".Value.2"
                // as "0". A fully blank row stores two empty strings.
                if(hrsViews.get(n).getText().toString().trim().length() == 0 && valueViews.get(n).getText().toString().trim().length() == 0){
                    editor.putString("PumpSettings." + item.key + ".Hrs." + String.valueOf(n + 1), hrsViews.get(n).getText().toString().trim());
                    editor.putString("PumpSettings." + item.key + ".Value." + String.valueOf(n + 1), valueViews.get(n).getText().toString().trim());
                }else{
                    editor.putString("PumpSettings." + item.key + ".Hrs." + String.valueOf(n + 1), hrsViews.get(n).getText().toString().trim().length() > 0 ? hrsViews.get(n).getText().toString().trim() : "0");
                    editor.putString("PumpSettings." + item.key + ".Value." + String.valueOf(n + 1), valueViews.get(n).getText().toString().trim().length() > 0 ? valueViews.get(n).getText().toString().trim() : "0");
                }
            }

            // All rows are committed together in one asynchronous apply after the loop.
            editor.apply();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }

    /**
     * Same as EditorList, but its rows have no unit label. Its keys are read by the standard basal
     * rate section of the basal viewer.
     */
    private static class EditorListStandart extends Editor {

        protected PumpSettings.ItemListStandart item;
        protected ViewGroup itemsContainer;
        protected ArrayList<EditText> hrsViews = new ArrayList<EditText>();
        protected ArrayList<EditText> valueViews = new ArrayList<EditText>();

        public EditorListStandart(PumpSettingsActivity activity, PumpSettings.ItemListStandart item) {
            super(activity);
            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            layoutInflater.inflate(R.layout.editor_pumpsettings_list, vg);

            initAfterInflate(vg, item.titleResId);

            itemsContainer = (ViewGroup) vg.findViewById(R.id.items_container);

            final int len = item.size;
            for (int n = 0; n < len; n++) {
                EditText hrsView;
                EditText valueView;

                final ViewGroup layout = (ViewGroup) layoutInflater.
                        inflate(R.layout.editor_item_pumpsettings_list_standart, itemsContainer, false);

                TextView indexView = (TextView) layout.findViewById(R.id.index);

                hrsView = (EditText) layout.findViewById(R.id.hrs);
                valueView = (EditText) layout.findViewById(R.id.value);

                indexView.setText(String.valueOf(n + 1) + ".");

                hrsView.setText(sp.getString("PumpSettings." + item.key + ".Hrs." + String.valueOf(n + 1), ""));
                valueView.setText(sp.getString("PumpSettings." + item.key + ".Value." + String.valueOf(n + 1), ""));

                hrsViews.add(hrsView);
                valueViews.add(valueView);

                itemsContainer.addView(layout);
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();

            final int len = item.size;
            for (int n = 0; n < len; n++) {

                // Same blank-or-zero rule as EditorList: a half-filled row gets "0" in its empty
                // field.
                if(hrsViews.get(n).getText().toString().trim().length() == 0 && valueViews.get(n).getText().toString().trim().length() == 0){
                    editor.putString("PumpSettings." + item.key + ".Hrs." + String.valueOf(n + 1), hrsViews.get(n).getText().toString().trim());
                    editor.putString("PumpSettings." + item.key + ".Value." + String.valueOf(n + 1), valueViews.get(n).getText().toString().trim());
                }else{
                    editor.putString("PumpSettings." + item.key + ".Hrs." + String.valueOf(n + 1), hrsViews.get(n).getText().toString().trim().length() > 0 ? hrsViews.get(n).getText().toString().trim() : "0");
                    editor.putString("PumpSettings." + item.key + ".Value." + String.valueOf(n + 1), valueViews.get(n).getText().toString().trim().length() > 0 ? valueViews.get(n).getText().toString().trim() : "0");
                }
            }

            editor.apply();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }

    /**
     * Edits one string setting by letting the user pick one of item.options. Each option's key is
     * stored as the value.
     */
    private static class EditorSelect extends Editor implements View.OnClickListener {

        protected PumpSettings.ItemSelect item;
        protected ViewGroup itemsContainer;
        protected ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
        /**
         * Starts from the stored value and changes only when a radio button is clicked. If the
         * stored value matches no option, no button is checked, and saving without a click writes
         * the old value back.
         */
        protected String currentValue = "";

        public EditorSelect(PumpSettingsActivity activity, PumpSettings.ItemSelect item) {
            super(activity);
            this.item = item;
        }

        @Override
        public void inflate(ViewGroup vg) {
            layoutInflater.inflate(R.layout.editor_pumpsettings_list, vg);

            initAfterInflate(vg, item.titleResId);

            itemsContainer = (ViewGroup) vg.findViewById(R.id.items_container);

            currentValue = sp.getString("PumpSettings." + item.key, "");

            for (PumpSettings.SelectOption option : item.options) {
                // Each radio button is inflated in its own row layout, so they share no radio
                // group. onClick handles the one-at-a-time behaviour itself.
                final ViewGroup layout = (ViewGroup) layoutInflater.
                        inflate(R.layout.editor_item_pumpsettings_select, itemsContainer, false);

                RadioButton radioButton = (RadioButton) layout.findViewById(R.id.radio);
                // The tag carries the option key. onClick reads it back as the new value.
                radioButton.setTag(option.key);
                radioButton.setText(activity.getString(option.titleResId));
                radioButton.setChecked(option.key.equals(currentValue));
                radioButton.setOnClickListener(this);

                radioButtons.add(radioButton);

                itemsContainer.addView(layout);
            }
        }

        /**
         * The clicked button checks itself; this method records its key and unchecks every other
         * button so exactly one stays selected.
         */
        @Override
        public void onClick(View v) {
            currentValue = (String) v.getTag();

            for (RadioButton radioButton : radioButtons) {
                if (radioButton != v) {
                    radioButton.setChecked(false);
                }
            }
        }

        @Override
        public void saveChanges() {
            SharedPreferences.Editor editor = sp.edit();
            // Stores the selected option key, or the unchanged starting value if nothing was
            // clicked.
            editor.putString("PumpSettings." + item.key, currentValue);
            editor.apply();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", App.self.getApplicationContext()
                    .getString(item.titleResId)));
        }
    }
}
