/*
 * Binds an array of pump-setting items to list rows, reading every shown value from shared
 * preferences under keys built as "PumpSettings." plus the item key and an optional suffix. For
 * each position, getView picks a layout and a matching view holder by the item's runtime class,
 * inflates a row, tags it with the holder and calls update to fill it. Each holder first sets the
 * title and greys or enables the row from the boolean preference named by the item's depends
 * field, which isEnabled reads too. Checkbox and one-of rows write the user's choice back, log an
 * analytics event and call notifyDataSetChanged so dependent rows redraw.
 */
package com.pririrex.diabetes.mymedtronicconnect.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririrex.diabetes.mymedtronicconnect.R;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.Item;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemCheckbox;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemCheckboxDigit;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemCheckboxText;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemDoubleCheckboxText;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemDoubleText;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemList;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemListStandart;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemOneOf;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemSelect;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.ItemText;
import com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.SelectOption;
import com.pririrex.diabetes.mymedtronicconnect.utils.AnalyticsHelper;
import com.pririrex.diabetes.mymedtronicconnect.utils.Preferences;

import static com.pririrex.diabetes.mymedtronicconnect.models.PumpSettings.getUnit;

/**
 * Adapter for show pump settings.
 */
public class PumpSettingsAdapter extends BaseAdapter {

    /**
     * Base holder for one row. It keeps the row's root group, its title view and the adapter, so
     * subclasses can call notifyDataSetChanged after writing a preference. Subclasses look up
     * their own views in the constructor and override update. Each calls super.update first, so
     * the title and enabled state are set before it adjusts individual views.
     */
    private static class ItemViewHolder {

        public PumpSettingsAdapter adapter;
        public ViewGroup viewGroup;
        public TextView titleView;

        public ItemViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            this.viewGroup = viewGroup;
            this.adapter = adapter;
            // Every row layout is expected to contain a view with id title. findViewById returns
            // null when it is absent.
            titleView = (TextView) viewGroup.findViewById(R.id.title);
        }

        /**
         * Does nothing for row types with no tap action. Only the checkbox holder overrides it.
         */
        public void onListItemClicked() {
        }

        /**
         * Sets the title and applies the dependency. When item.depends names another setting, the
         * row is enabled only if that boolean preference is true, and a missing key counts as
         * false. Rows without depends are always re-enabled, which matters because the same call
         * runs again after every data change.
         */
        public void update(Context context, Item item, SharedPreferences sp) {
            titleView.setText(context.getString(item.titleResId));

            if (item.depends != null) {
                changeEnabledState(viewGroup, sp.getBoolean("PumpSettings." + item.depends, false));
            } else {
                changeEnabledState(viewGroup, true);
            }
        }

        // Recursively enables/disables children; images are greyed out with a tint instead.
        protected void changeEnabledState(ViewGroup vg, boolean state) {
            // Only leaf views are toggled. Nested groups are walked but not disabled themselves,
            // so container groups keep their own enabled flag.
            int len = vg.getChildCount();
            for (int i = 0; i < len; i++) {
                View v = vg.getChildAt(i);
                if (v instanceof ViewGroup)
                    changeEnabledState((ViewGroup) v, state);
                else if (v instanceof ImageView) {
                    // setEnabled is never called on image views. Clearing the filter with null
                    // restores the image's own colours.
                    if (state)
                        ((ImageView) v).setColorFilter(null);
                    else
                        ((ImageView) v).setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
                } else
                    v.setEnabled(state);
            }
        }
    }

    /**
     * Row backed by one boolean preference stored directly under the item key. The whole row also
     * acts as a toggle through onListItemClicked.
     */
    private static class ItemCheckboxViewHolder extends ItemViewHolder {

        public ItemCheckboxViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            checkBoxView = (CheckBox) viewGroup.findViewById(R.id.checkbox);
        }

        public CheckBox checkBoxView;

        @Override
        public void onListItemClicked() {
            if (checkBoxView != null) {
                // Flipping the check state fires the listener set in update, so a row tap saves,
                // redraws and logs just like a tap on the box itself.
                checkBoxView.setChecked(!checkBoxView.isChecked());
            }
        }

        @Override
        public void update(final Context context, final Item item, final SharedPreferences sp) {
            super.update(context, item, sp);

            // The stored value is applied before the listener is attached. Binding the row
            // therefore does not write the preference back, redraw the list or log an event.
            checkBoxView.setChecked(sp.getBoolean("PumpSettings." + item.key, false));
            checkBoxView.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPreferences.Editor spEditor = sp.edit();

                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once. The redraw triggered next therefore already sees the new value.
                    spEditor.putBoolean("PumpSettings." + item.key, isChecked);
                    spEditor.apply();

                    // Redraws all rows, so items whose depends names this key run update and
                    // isEnabled again with the new value.
                    adapter.notifyDataSetChanged();

                    // Logs an analytics event carrying the setting's localized title.
                    FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", context.getString(item.titleResId)));
                }
            });
        }
    }

    /**
     * Read-only row showing one string preference with an optional unit.
     */
    private static class ItemTextViewHolder extends ItemViewHolder {

        public ItemTextViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            valueView = (TextView) viewGroup.findViewById(R.id.value);
            unitView = (TextView) viewGroup.findViewById(R.id.unit);
        }

        public TextView valueView;
        public TextView unitView;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);
            ItemText itemText = (ItemText) item;

            // A missing key reads as empty. With an empty value the unit view keeps the visibility
            // from its layout, and the value view is cleared.
            String value = sp.getString("PumpSettings." + item.key, "");

            if (value.length() != 0) {
                // These two keys take their unit from what getUnit returns for "Sensor.BGUnits",
                // not from the item's own unitResId. A result of 0 hides the unit.
                if ("Sensor.TransmitterID".equals(itemText.key) || "Sensor.WeakSignal".equals(itemText.key)) {
                    int unit = getUnit("Sensor.BGUnits");

                    if (unit != 0) {
                        unitView.setVisibility(View.VISIBLE);
                        unitView.setText(context.getString(unit));
                    } else {
                        unitView.setVisibility(View.GONE);
                    }
                } else if (itemText.unitResId != 0) {
                    unitView.setVisibility(View.VISIBLE);
                    unitView.setText(context.getString(itemText.unitResId));
                } else {
                    unitView.setVisibility(View.GONE);
                }
            }
            valueView.setText(value);
        }
    }

    /**
     * Read-only row whose value is split into an hours part and a value part.
     */
    private static class ItemDoubleTextViewHolder extends ItemViewHolder {

        public ItemDoubleTextViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            valueView = (TextView) viewGroup.findViewById(R.id.value);
            unitView = (TextView) viewGroup.findViewById(R.id.unit);
        }

        public TextView valueView;
        public TextView unitView;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);
            ItemDoubleText itemDoubleText = (ItemDoubleText) item;

            // Hours and value are stored under separate .Hrs and .Value keys and joined with a dot
            // for display. For example, Hrs "2" and Value "30" show as "2.30".
            String hrs = sp.getString("PumpSettings." + item.key + ".Hrs", "");
            String value = sp.getString("PumpSettings." + item.key + ".Value", "");

            // The unit shows only when the value part is non-empty and the item has a unit id.
            // Hours alone do not bring the unit.
            if (value.length() != 0 && itemDoubleText.unitResId != 0) {
                unitView.setVisibility(View.VISIBLE);
                unitView.setText(context.getString(itemDoubleText.unitResId));
            } else {
                unitView.setVisibility(View.GONE);
            }

            // When both parts are empty the row hides its value and unit. The text set below is
            // then "." but is not visible.
            if (value.length() == 0 && hrs.length() == 0) {
                valueView.setVisibility(View.GONE);
                unitView.setVisibility(View.GONE);
            }

            // The dot appears even when only one part is present. For example, empty Hrs and Value
            // "5" give ".5".
            valueView.setText(hrs + "." + value);
        }
    }

    /**
     * Read-only row showing a value with optional units before and after it. It is greyed out when
     * the setting's .Checked flag is false.
     */
    private static class ItemCheckboxTextViewHolder extends ItemViewHolder {

        public ItemCheckboxTextViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            valueView = (TextView) viewGroup.findViewById(R.id.value);
            unitBeforeView = (TextView) viewGroup.findViewById(R.id.unit_before);
            unitAfterView = (TextView) viewGroup.findViewById(R.id.unit_after);
        }

        public TextView valueView;
        public TextView unitBeforeView;
        public TextView unitAfterView;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);
            ItemCheckboxText itemCheckboxText = (ItemCheckboxText) item;

            boolean checked = sp.getBoolean("PumpSettings." + item.key + ".Checked", false);
            String value = sp.getString("PumpSettings." + item.key + ".Value", "");

            // Each unit appears only when both its resource id is nonzero and a value exists.
            if (itemCheckboxText.unitBeforeResId != 0 && value.length() != 0) {
                unitBeforeView.setVisibility(View.VISIBLE);
                unitBeforeView.setText(context.getString(itemCheckboxText.unitBeforeResId));
                // These setEnabled calls run after super.update. For the unit and value views, the
                // .Checked flag therefore decides the enabled look, replacing the state set by
                // changeEnabledState.
                unitBeforeView.setEnabled(checked);
            } else {
                unitBeforeView.setVisibility(View.GONE);
            }

            if (itemCheckboxText.unitAfterResId != 0 && value.length() != 0) {
                unitAfterView.setVisibility(View.VISIBLE);
                unitAfterView.setText(context.getString(itemCheckboxText.unitAfterResId));
                unitAfterView.setEnabled(checked);
            } else {
                unitAfterView.setVisibility(View.GONE);
            }

            valueView.setText(value);
            valueView.setEnabled(checked);

        }
    }

    /**
     * Same display rules as the checkbox-text row, bound to its own item type and layout.
     */
    private static class ItemCheckboxDigitViewHolder extends ItemViewHolder {

        public ItemCheckboxDigitViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            valueView = (TextView) viewGroup.findViewById(R.id.value);
            unitBeforeView = (TextView) viewGroup.findViewById(R.id.unit_before);
            unitAfterView = (TextView) viewGroup.findViewById(R.id.unit_after);
        }

        public TextView valueView;
        public TextView unitBeforeView;
        public TextView unitAfterView;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);
            ItemCheckboxDigit itemCheckboxDigit = (ItemCheckboxDigit) item;

            // Uses the same .Checked and .Value suffixes as the checkbox-text row. A missing flag
            // reads as false, so the value shows greyed.
            boolean checked = sp.getBoolean("PumpSettings." + item.key + ".Checked", false);
            String value = sp.getString("PumpSettings." + item.key + ".Value", "");

            if (itemCheckboxDigit.unitBeforeResId != 0 && value.length() != 0) {
                unitBeforeView.setVisibility(View.VISIBLE);
                unitBeforeView.setText(context.getString(itemCheckboxDigit.unitBeforeResId));
                unitBeforeView.setEnabled(checked);
            } else {
                unitBeforeView.setVisibility(View.GONE);
            }

            if (itemCheckboxDigit.unitAfterResId != 0 && value.length() != 0) {
                unitAfterView.setVisibility(View.VISIBLE);
                unitAfterView.setText(context.getString(itemCheckboxDigit.unitAfterResId));
                unitAfterView.setEnabled(checked);
            } else {
                unitAfterView.setVisibility(View.GONE);
            }

            valueView.setText(value);
            valueView.setEnabled(checked);

        }
    }

    /**
     * Two independent value and unit pairs. Each pair uses a .1 or .2 suffix on its Checked and
     * Value keys and is greyed by its own flag.
     */
    private static class ItemDoubleCheckboxTextViewHolder extends ItemViewHolder {

        public ItemDoubleCheckboxTextViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            value1View = (TextView) viewGroup.findViewById(R.id.value1);
            value2View = (TextView) viewGroup.findViewById(R.id.value2);
            unit1View = (TextView) viewGroup.findViewById(R.id.unit1);
            unit2View = (TextView) viewGroup.findViewById(R.id.unit2);
        }

        public TextView value1View;
        public TextView value2View;
        public TextView unit1View;
        public TextView unit2View;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);
            ItemDoubleCheckboxText itemDoubleCheckboxText = (ItemDoubleCheckboxText) item;

            boolean checked1 = sp.getBoolean("PumpSettings." + item.key + ".Checked.1", false);
            boolean checked2 = sp.getBoolean("PumpSettings." + item.key + ".Checked.2", false);
            String value1 = sp.getString("PumpSettings." + item.key + ".Value.1", "");
            String value2 = sp.getString("PumpSettings." + item.key + ".Value.2", "");

            // Each unit follows the same rule per pair: it is shown only for a non-empty value
            // with a nonzero unit id.
            if (value1.length() != 0 && itemDoubleCheckboxText.unitResId1 != 0) {
                unit1View.setVisibility(View.VISIBLE);
                unit1View.setText(context.getString(itemDoubleCheckboxText.unitResId1));
            } else {
                unit1View.setVisibility(View.GONE);
            }

            if (value2.length() != 0 && itemDoubleCheckboxText.unitResId2 != 0) {
                unit2View.setVisibility(View.VISIBLE);
                unit2View.setText(context.getString(itemDoubleCheckboxText.unitResId2));
            } else {
                unit2View.setVisibility(View.GONE);
            }

            value1View.setText(value1);
            // Only the value views follow the checked flags. The unit views keep the state set by
            // super.update.
            value1View.setEnabled(checked1);
            value2View.setText(value2);
            value2View.setEnabled(checked2);
        }
    }

    /**
     * Read-only row for a numbered list of entries, showing only the last one that has a value.
     */
    private static class ItemListViewHolder extends ItemViewHolder {

        public ItemListViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            valueView = (TextView) viewGroup.findViewById(R.id.value);
            unitView = (TextView) viewGroup.findViewById(R.id.unit);
        }

        public TextView valueView;
        public TextView unitView;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);

            ItemList itemList = (ItemList) item;

            // Show the last non-empty entry of the list
            for (int i = itemList.size - 1; i >= 0; i--) {
                // Stored entries are numbered from 1 while i counts from 0, hence i + 1. Example:
                // with size 3, an empty .Value.3, .Value.2 = "5" and .Hrs.2 = "08", index 3 is
                // skipped and "08.5" is shown.
                String value = sp.getString("PumpSettings." + item.key + ".Value." + String.valueOf(i + 1), "");
                String hrs = sp.getString("PumpSettings." + item.key + ".Hrs." + String.valueOf(i + 1), "");

                if (value.length() != 0) {
                    // The unit comes from the setting named by unitDependsOn, so it follows that
                    // setting rather than being fixed per item. A result of 0 hides it.
                    int unit = getUnit(itemList.unitDependsOn);
                    if (unit != 0) {
                        unitView.setVisibility(View.VISIBLE);
                        unitView.setText(context.getString(unit));
                    } else {
                        unitView.setVisibility(View.GONE);
                    }
                    valueView.setText(hrs + "." + value);
                    // Stops at the first hit from the end. If no entry has a value, neither the
                    // value view nor the unit view is set.
                    break;
                }
            }
        }
    }

    /**
     * Same last-non-empty-entry lookup as the list row, but without a unit view.
     */
    private static class ItemListStandartViewHolder extends ItemViewHolder {

        public ItemListStandartViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            valueView = (TextView) viewGroup.findViewById(R.id.value);
        }

        public TextView valueView;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);

            ItemListStandart itemList = (ItemListStandart) item;

            for (int i = itemList.size - 1; i >= 0; i--) {
                String value = sp.getString("PumpSettings." + item.key + ".Value." + String.valueOf(i + 1), "");
                String hrs = sp.getString("PumpSettings." + item.key + ".Hrs." + String.valueOf(i + 1), "");

                if (value.length() != 0) {
                    valueView.setText(hrs + "." + value);
                    break;
                }
            }
        }
    }

    /**
     * Two-choice setting stored as an int. 1 selects the first option and 2 the second; 0, the
     * default for a missing key, or any other number leaves both unchecked.
     */
    private static class ItemOneOfViewHolder extends ItemViewHolder {

        public ItemOneOfViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            radio1View = (RadioButton) viewGroup.findViewById(R.id.radio1);
            radio2View = (RadioButton) viewGroup.findViewById(R.id.radio2);
            unit1View = (TextView) viewGroup.findViewById(R.id.unit1);
            unit2View = (TextView) viewGroup.findViewById(R.id.unit2);
        }

        public RadioButton radio1View;
        public TextView unit1View;

        public RadioButton radio2View;
        public TextView unit2View;

        public boolean wasChecked1;
        public boolean wasChecked2;

        @Override
        public void update(final Context context, final Item item, final SharedPreferences sp) {
            super.update(context, item, sp);
            final ItemOneOf itemOneOf = (ItemOneOf) item;

            int value = sp.getInt("PumpSettings." + item.key, 0);

            // The unit texts label the two choices. Both resource ids are resolved on every bind,
            // whatever the stored value.
            unit1View.setText(context.getString(itemOneOf.unitResId1));
            unit2View.setText(context.getString(itemOneOf.unitResId2));

            wasChecked1 = (value == 1);
            wasChecked2 = (value == 2);
            radio1View.setChecked(wasChecked1);
            radio2View.setChecked(wasChecked2);

            // Each listener is attached to both the radio button and its unit label, so tapping
            // the label also selects that choice.
            View.OnClickListener listener1 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick1(context, item, sp);
                }
            };
            radio1View.setOnClickListener(listener1);
            unit1View.setOnClickListener(listener1);

            View.OnClickListener listener2 = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick2(context, item, sp);
                }
            };
            radio2View.setOnClickListener(listener2);
            unit2View.setOnClickListener(listener2);
        }

        /**
         * Sets both buttons explicitly so exactly one shows checked, then saves 1, redraws
         * dependent rows and logs the edit. handleClick2 mirrors this with 2.
         */
        private void handleClick1(Context context, Item item, SharedPreferences sp) {
            SharedPreferences.Editor spEditor = sp.edit();

            wasChecked1 = true;
            wasChecked2 = false;
            radio1View.setChecked(true);
            radio2View.setChecked(false);

            spEditor.putInt("PumpSettings." + item.key, 1);
            spEditor.apply();

            adapter.notifyDataSetChanged();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", context.getString(item.titleResId)));
        }

        private void handleClick2(Context context, Item item, SharedPreferences sp) {
            SharedPreferences.Editor spEditor = sp.edit();

            wasChecked1 = false;
            wasChecked2 = true;
            radio1View.setChecked(false);
            radio2View.setChecked(true);

            spEditor.putInt("PumpSettings." + item.key, 2);
            spEditor.apply();

            adapter.notifyDataSetChanged();

            FlurryAgent.logEvent("Pump Settings", AnalyticsHelper.params("Edit Pump Settings", context.getString(item.titleResId)));
        }
    }

    /**
     * Read-only row that maps a stored option key to the option's display title.
     */
    private static class ItemSelectViewHolder extends ItemViewHolder {

        public ItemSelectViewHolder(ViewGroup viewGroup, PumpSettingsAdapter adapter) {
            super(viewGroup, adapter);
            valueView = (TextView) viewGroup.findViewById(R.id.value);
        }

        public TextView valueView;

        @Override
        public void update(Context context, Item item, SharedPreferences sp) {
            super.update(context, item, sp);

            ItemSelect itemSelect = (ItemSelect) item;
            String value = sp.getString("PumpSettings." + item.key, "");

            boolean success = false;
            // Finds the option whose key equals the stored string and shows that option's title.
            // The first match wins.
            for (SelectOption option : itemSelect.options) {
                if (option.key.equals(value)) {
                    valueView.setVisibility(View.VISIBLE);
                    valueView.setText(context.getString(option.titleResId));
                    success = true;
                    break;
                }
            }

            // A stored string that matches no option hides the value view.
            if (!success) {
                valueView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * View type ids handed to the ListView. They must stay distinct and below VIEW_TYPE_LAST,
     * which getViewTypeCount returns.
     */
    private static final int VIEW_TYPE_CHECKBOX = 0;
    private static final int VIEW_TYPE_TEXT = 1;
    private static final int VIEW_TYPE_DOUBLE_TEXT = 2;
    private static final int VIEW_TYPE_CHECKBOX_TEXT = 3;
    private static final int VIEW_TYPE_DOUBLE_CHECKBOX_TEXT = 4;
    private static final int VIEW_TYPE_LIST = 5;
    private static final int VIEW_TYPE_ONE_OF = 6;
    private static final int VIEW_TYPE_SELECT = 7;
    private static final int VIEW_TYPE_LIST_STANDART = 8;
    private static final int VIEW_TYPE_CHECKBOX_DIGIT = 9;
    /**
     * One more than the highest id, so it equals the number of types, 10.
     */
    private static final int VIEW_TYPE_LAST = 10;

    private final Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Rows in display order. A position indexes straight into this array.
     */
    private final PumpSettings.Item[] items;
    private final ListView listView;

    public PumpSettingsAdapter(Context context, ListView listView, PumpSettings.Item[] items) {
        this.context = context;
        this.listView = listView;
        this.items = items;

        // The inflater is fetched once and reused for every row.
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Takes a row view. The holder that getView stored in its tag decides what a tap does, and
     * views without a holder tag are ignored.
     */
    public void onListItemClicked(View v) {
        Object tag = v.getTag();
        if (tag instanceof ItemViewHolder) {
            ((ItemViewHolder) tag).onListItemClicked();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row. That is how dependent
        // settings become unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = items[position];

        if (item.depends != null) {
            // Uses the same key and false default as ItemViewHolder.update, read from the same
            // preferences getView passes in. A row is therefore clickable exactly when it is drawn
            // enabled.
            return Preferences.getPreferences(context).getBoolean("PumpSettings." + item.depends, false);
        } else {
            return true;
        }
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int i) {
        return items[i];
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Derived from the item's class with the same branch order used to choose the layout and
        // the holder.
        return computeItemViewType(items[position]);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_LAST;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PumpSettings.Item item = items[position];

        // Layout and holder both follow the item's runtime class. The three instanceof chains
        // share one order, so a class matching several branches gets the same choice in each.
        int layoutResId = computeLayoutResId(item);

        // A new row is inflated on every call and convertView is not used, so each holder and its
        // listeners belong to exactly one view.
        View v = layoutInflater.inflate(layoutResId, parent, false);

        ItemViewHolder holder = createNewViewHolder(item, (ViewGroup) v, this);
        // The tag lets onListItemClicked find the holder from the tapped row.
        v.setTag(holder);

        // Rows read preferences at bind time, so notifyDataSetChanged is enough to show updated
        // values and dependency states.
        holder.update(context, item, Preferences.getPreferences(context));

        return v;
    }

    /**
     * Holder classes here must line up one to one with the layouts chosen in computeLayoutResId,
     * since each holder looks up ids specific to its layout.
     */
    private ItemViewHolder createNewViewHolder(Item item, ViewGroup v, PumpSettingsAdapter adapter) {

        if (item instanceof ItemCheckbox) {
            return new ItemCheckboxViewHolder(v, adapter);
        } else if (item instanceof ItemText) {
            return new ItemTextViewHolder(v, adapter);
        } else if (item instanceof ItemDoubleText) {
            return new ItemDoubleTextViewHolder(v, adapter);
        } else if (item instanceof ItemCheckboxText) {
            return new ItemCheckboxTextViewHolder(v, adapter);
        } else if (item instanceof ItemCheckboxDigit) {
            return new ItemCheckboxDigitViewHolder(v, adapter);
        } else if (item instanceof ItemDoubleCheckboxText) {
            return new ItemDoubleCheckboxTextViewHolder(v, adapter);
        } else if (item instanceof ItemList) {
            return new ItemListViewHolder(v, adapter);
        } else if (item instanceof ItemListStandart) {
            return new ItemListStandartViewHolder(v, adapter);
        } else if (item instanceof ItemOneOf) {
            return new ItemOneOfViewHolder(v, adapter);
        } else if (item instanceof ItemSelect) {
            return new ItemSelectViewHolder(v, adapter);
        }

        return null;
    }

    private int computeLayoutResId(Item item) {
        if (item instanceof ItemCheckbox) {
            return R.layout.list_item_pumpsettings_checkbox;
        } else if (item instanceof ItemText) {
            return R.layout.list_item_pumpsettings_text;
        } else if (item instanceof ItemDoubleText) {
            return R.layout.list_item_pumpsettings_double_text;
        } else if (item instanceof ItemCheckboxText) {
            return R.layout.list_item_pumpsettings_checkbox_text;
        } else if (item instanceof ItemCheckboxDigit) {
            return R.layout.list_item_pumpsettings_checkbox_digit;
        } else if (item instanceof ItemDoubleCheckboxText) {
            return R.layout.list_item_pumpsettings_double_checkbox_text;
        } else if (item instanceof ItemList) {
            return R.layout.list_item_pumpsettings_list;
        } else if (item instanceof ItemListStandart) {
            return R.layout.list_item_pumpsettings_list_standart;
        } else if (item instanceof ItemOneOf) {
            return R.layout.list_item_pumpsettings_one_of;
        } else if (item instanceof ItemSelect) {
            return R.layout.list_item_pumpsettings_select;
        } else {
            return 0;
        }
    }

    private int computeItemViewType(Item item) {
        if (item instanceof ItemCheckbox) {
            return VIEW_TYPE_CHECKBOX;
        } else if (item instanceof ItemText) {
            return VIEW_TYPE_TEXT;
        } else if (item instanceof ItemDoubleText) {
            return VIEW_TYPE_DOUBLE_TEXT;
        } else if (item instanceof ItemCheckboxText) {
            return VIEW_TYPE_CHECKBOX_TEXT;
        } else if (item instanceof ItemCheckboxDigit) {
            return VIEW_TYPE_CHECKBOX_DIGIT;
        } else if (item instanceof ItemDoubleCheckboxText) {
            return VIEW_TYPE_DOUBLE_CHECKBOX_TEXT;
        } else if (item instanceof ItemList) {
            return VIEW_TYPE_LIST;
        } else if (item instanceof ItemListStandart) {
            return VIEW_TYPE_LIST_STANDART;
        } else if (item instanceof ItemOneOf) {
            return VIEW_TYPE_ONE_OF;
        } else if (item instanceof ItemSelect) {
            return VIEW_TYPE_SELECT;
        }

        // Item classes not listed above fall back to the checkbox type id.
        return VIEW_TYPE_CHECKBOX;
    }
}
