/*
 * Shows a dialog of caller-supplied categories, with a lock checkbox on each row. Each lock is
 * kept in two places: the app settings and a comma-terminated id list stored in shared
 * preferences. A tap on the row and a tap on the checkbox both go through toggleLock, which picks
 * the new state from the category's lockFlag, not from the checkbox. The adapter reads the list
 * passed to setItems, and each view holder keeps a reference to the Category it is bound to. The
 * OK button only calls the confirm listener.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LockPackagesDialog extends DialogFragment {
    private RecyclerView recyclerView;
    private List<Category> items;
    private PackageAdapter adapter;
    private OnLockConfirmListener lockListener;

    /**
     * The OK button calls this listener directly, so it needs to be set before the dialog is
     * shown.
     */
    public void setOnLockConfirmListener(OnLockConfirmListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * With no list set, the adapter shows zero rows. toggleLock edits the Category objects in this
     * list in place, so the caller's list reflects every change.
     */
    public void setItems(List<Category> items) {
        this.items = items;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_lock_packages, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PackageAdapter();
        recyclerView.setAdapter(adapter);

        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(getActivity());
        adb.setView(v).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockListener.onConfirm();
            }
        });
        adb.setTitle(R.string.txt_lock_packages);
        android.support.v7.app.AlertDialog dialog = adb.create();
        return dialog;
    }

    public interface OnLockConfirmListener {
        void onConfirm();
    }

    class PackageAdapter extends RecyclerView.Adapter<PackageViewHolder> {

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(PackageViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        @Override
        public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.lock_packages_list_item, parent, false);
            PackageViewHolder holder = new PackageViewHolder(v);
            return holder;
        }
    }

    private class PackageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout holderLayout;
        private TextView nameText;
        private CheckBox lockCheckBox;
        private Category item;

        public PackageViewHolder(View view) {
            super(view);
            holderLayout = (LinearLayout) view.findViewById(R.id.holder);
            nameText = (TextView) view.findViewById(R.id.txt_package_name);
            lockCheckBox = (CheckBox) view.findViewById(R.id.cbx_locked);

            holderLayout.setOnClickListener(this);

            // A tap on the box has already flipped it by the time this runs. toggleLock then sets
            // it again from the new lockFlag, so the box and the flag end in the same state.
            lockCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleLock();
                }
            });
        }

        // Locked ids are kept as a comma-terminated list
        private void toggleLock() {
            SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("MS", Context.MODE_APPEND);
            String lockedPackages = preferences.getString("LOCKED_MOVIES", "");
            // The stored flag, not the checkbox, picks the branch, so this method never appends an
            // id for a row that is already marked locked.
            if (item.lockFlag == 1) {
                item.lockFlag = 0;
                lockCheckBox.setChecked(false);
                // Next, the id is cut from the stored list. With "3,12,5," and id 12, the string
                // becomes ",3,12,5,", the entry ",12," is replaced by ",", giving ",3,5,", and
                // dropping the first character leaves "3,5,". The added leading comma lets the
                // first entry match, and id 1 cannot match inside 12.
                MyApplication.settings.unlockCategory(item.categoryId);
                // match whole entries only
                lockedPackages = ("," + lockedPackages).replace("," + item.categoryId + ",", ",").substring(1);
            } else {
                item.lockFlag = 1;
                lockCheckBox.setChecked(true);
                MyApplication.settings.lockCategory(item.categoryId);
                // Locking appends the id with its trailing comma, so "3,5," with id 7 becomes
                // "3,5,7,". MovieRepository's parsers later split this back into ids.
                lockedPackages += item.categoryId + ",";
            }

            // The list is saved after every toggle, in the same file and key that MovieRepository
            // reads when it sets lockFlag on freshly parsed categories.
            preferences.edit().putString("LOCKED_MOVIES", lockedPackages).apply();
        }

        /**
         * Here setChecked triggers no lock change, because the box has only a click listener.
         * Binding just mirrors lockFlag onto the box.
         */
        public void bind(Category item) {
            this.item = item;
            if (item.lockFlag == 1) {
                lockCheckBox.setChecked(true);
            } else {
                lockCheckBox.setChecked(false);
            }
            nameText.setText(item.name);
        }

        @Override
        public void onClick(View view) {
            if (view == holderLayout) {
                toggleLock();
            }
        }
    }
}
