/*
 * Shows a dialog that lists every category from the app settings, with a lock checkbox on each
 * row, and writes each lock change straight to those settings as the box flips. The adapter and
 * the view holder share the fragment's items list. Each holder keeps only a row index and looks
 * its category up again whenever the box changes. Tapping a row flips its checkbox, which runs the
 * same change handler as tapping the box itself. The OK button only notifies the registered
 * confirm listener and saves nothing on its own.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class LockMoviesDialog extends DialogFragment {
    private RecyclerView recyclerView;
    private List<Category> items;
    private MovieLockAdapter adapter;
    private OnMoviesLockConfirmListener lockListener;

    /**
     * The OK button calls this listener directly, so it needs to be set before the dialog is
     * shown.
     */
    public void setOnMoviesLockConfirmListener(OnMoviesLockConfirmListener lockListener) {
        this.lockListener = lockListener;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_lock_packages, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_categories);
        // The list is loaded again each time the dialog is built. Every row reads and writes
        // lockFlag on the Category objects in this list by index.
        items = MyApplication.settings.getAllCategories();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new MovieLockAdapter();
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

    public interface OnMoviesLockConfirmListener {
        void onConfirm();
    }

    /**
     * Both the row count and the binding come from the shared items list. Binding passes only the
     * index, not the Category.
     */
    class MovieLockAdapter extends RecyclerView.Adapter<MovieLockViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MovieLockViewHolder holder, int position) {
            holder.bind(position);
        }

        @Override
        public MovieLockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.lock_packages_list_item, parent, false);
            MovieLockViewHolder holder = new MovieLockViewHolder(v);
            return holder;
        }
    }

    private class MovieLockViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout holderLayout;
        private TextView nameText;
        private CheckBox lockCheckBox;
        private int position;

        public MovieLockViewHolder(View view) {
            super(view);
            holderLayout = (LinearLayout) view.findViewById(R.id.holder);
            nameText = (TextView) view.findViewById(R.id.txt_package_name);
            lockCheckBox = (CheckBox) view.findViewById(R.id.cbx_locked);

            // This fires on user taps and also from bind() whenever setChecked changes the box's
            // state. A recycled holder can therefore call lockCategory or unlockCategory with the
            // newly bound category's existing flag. For example, a holder last showing a locked
            // row that is rebound to an unlocked one unchecks its box and calls unlockCategory for
            // the new row.
            lockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i("checked", isChecked + "");
                    if (isChecked) {
                        items.get(position).lockFlag = 1;
                        MyApplication.settings.lockCategory(items.get(position).categoryId);
                    } else {
                        items.get(position).lockFlag = 0;
                        MyApplication.settings.unlockCategory(items.get(position).categoryId);
                    }
                }
            });
            holderLayout.setOnClickListener(this);
        }


        public void bind(int position) {
            // The position is stored before setChecked so that a change event raised by binding
            // updates the newly bound category, not the one this holder showed before.
            this.position = position;
            if (items.get(position).lockFlag == 1) {
                lockCheckBox.setChecked(true);
            } else {
                lockCheckBox.setChecked(false);
            }
            nameText.setText(items.get(position).name);
        }

        @Override
        public void onClick(View view) {
            // The row tap flips the checkbox rather than changing the lock directly, so the
            // checked-change listener does the flag and settings update in both cases.
            if (view == holderLayout) {
                if (lockCheckBox.isChecked()) {
                    lockCheckBox.setChecked(false);
                } else {
                    lockCheckBox.setChecked(true);
                }
            }
        }
    }
}
