/*
 * Lists saved favorites by name; the user taps one to select it and opens it in the preview, or
 * long-presses an entry to rename or delete it. The names come from a serialized list in
 * AppSettings, and the whole list is written back after every rename or delete. picNames is the
 * list handed to PictureAdapter and is edited in place before each notifyDataSetChanged.
 * selectedIndex and selectedName change together, with -1 and an empty name meaning nothing is
 * selected. Renaming copies the device map, auto-play flag and window count stored under the old
 * name to the new one.
 */
package com.taltalia.eyehd.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.adapter.PictureAdapter;
import app.common.AppState;

import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CollectPictureListFragment extends BaseFrg implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
    private View rootView;

    private ListView listView;
    private Button previewButton;

    private ArrayList<String> picNames;
    private PictureAdapter pictureAdapter;
    /**
     * Row index of the current selection, or -1; kept in step with the adapter through
     * setSelectedIndex.
     */
    private int selectedIndex = -1;
    /**
     * Name of the selected row, or empty when none; this is what the preview button sends.
     */
    private String selectedName = "";

    /**
     * The rename dialog; its buttons pass it to BottomMenuPanel.setDialogShowing.
     */
    private AlertDialog dialog = null;

    /**
     * Menu entry 0 opens the rename dialog and entry 1 the delete dialog; other entries do
     * nothing.
     */
    private void showItemMenu(final int position) {
        String[] menuItems = getResources().getStringArray(R.array.preview_pic_channel_operation);
        new AlertDialog.Builder(getActivity()).setTitle(
                getString(R.string.preview_pic_channel_operation_title)).setItems(
                menuItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                CollectPictureListFragment.this.showRenameDialog(position,
                                        CollectPictureListFragment.this.getActivity());
                                break;
                            case 1:
                                CollectPictureListFragment.this.showDeleteDialog(position,
                                        CollectPictureListFragment.this.getActivity());
                                break;
                        }
                    }

                }).create().show();
    }

    private void initViews() {
        picNames = new ArrayList<String>();
        // The stored value replaces the empty default only when present, and it is cast to a list
        // of strings.
        Object stored = AppSettings.getInstance(getActivity()).deserialize(
                AppSettings.getInstance(getActivity()).getPictureNames());
        if (stored != null) {
            picNames =  (ArrayList<String>) stored;
        }
        pictureAdapter = new PictureAdapter(picNames, getActivity());
        previewButton = (Button) rootView.findViewById(R.id.butn_topreview_in_pic);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) previewButton.getLayoutParams();
        // Integer division: a 1200 px screen gives a 60 px button.
        lp.height = AppState.screenHeight / 20;
        previewButton.setLayoutParams(lp);
        previewButton.setOnClickListener(this);


        listView = (ListView) rootView.findViewById(R.id.lv_collect_pic);
        listView.setAdapter(pictureAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Sends the selected name, which is the empty string when no row is selected.
        PreviewFragment.instance.switchDeviceGroup(selectedName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_collect_pic, null);
        initViews();
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
        // Tapping the selected row again clears the selection. Tapping row 2 selects it, and
        // tapping row 2 again sets -1 and "".
        if (selectedIndex != position) {
            selectedIndex = position;
            selectedName = picNames.get(position);
        } else {
            selectedIndex = -1;
            selectedName = "";
        }
        pictureAdapter.setSelectedIndex(selectedIndex);
        pictureAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, final long id) {
        showItemMenu(position);
        // Returning true consumes the long press, so the item click does not fire as well.
        return true;
    }

    /**
     * The input starts with the current name. An empty or duplicate name shows a toast and calls
     * setDialogShowing with false; a successful rename or a cancel calls it with true.
     */
    protected void showRenameDialog(final int position, Context context) {
        LinearLayout inputLayout = (LinearLayout) this.getInflater().inflate(R.layout.input,
                null);
        // The first child of the inflated layout must be the EditText.
        final EditText nameInput = (EditText) inputLayout.getChildAt(0);
        nameInput.setText(picNames.get(position).toString());
        dialog = new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.preview_input_pic_name)).setView(inputLayout)
                .setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = nameInput.getText().toString();
                        if (TextUtils.isEmpty(name)) {
                            showToast(getString(R.string.preview_collect_pic_name_empty));
                            BottomMenuPanel.setDialogShowing(CollectPictureListFragment.this.dialog, false);
                        } else {
                            // The row's own position is excluded, so keeping the same name passes
                            // the check and the settings are copied onto themselves.
                            if (isDuplicateName(name, position, picNames)) {
                                showToast(getString(R.string.favorite_exists));
                                BottomMenuPanel.setDialogShowing(CollectPictureListFragment.this.dialog, false);
                            } else {
                                String oldName = picNames.get(position);
                                // Runs before the list changes, so the old name is still known.
                                // Settings stored under the old name are left in place.
                                moveFavorite(oldName, name);
                                picNames.set(position, name);
                                if (position == selectedIndex) {
                                    // Keeps the name sent by the preview button matching the
                                    // renamed selected row.
                                    selectedName = name;
                                }

                                // 保存更新后的列表
                                AppSettings.getInstance(getActivity()).setPictureNames(
                                        AppSettings.getInstance(getActivity())
                                                .serialize(picNames));

                                pictureAdapter.notifyDataSetChanged();
                                BottomMenuPanel.setDialogShowing(CollectPictureListFragment.this.dialog, true);
                            }
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BottomMenuPanel.setDialogShowing(CollectPictureListFragment.this.dialog, true);
                    }
                }).create();
        dialog.show();
    }

    /** 判断收藏名称是否重复 */
    private boolean isDuplicateName(String name, int position, ArrayList<String> picNames) {
        for (int i = 0; i < picNames.size(); i++) {
            if (name.equals(picNames.get(i))) {
                if (i != position) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes only the name from the stored list; the settings saved under that name are not
     * touched.
     */
    protected void showDeleteDialog(final int position, Context context) {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.resure_delete))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CollectPictureListFragment.this.picNames.remove(position);
                                // The selection follows its row, and a deleted one is cleared.
                                if (position == selectedIndex) {
                                    selectedIndex = -1;
                                    selectedName = "";
                                } else if (position < selectedIndex) {
                                    selectedIndex--;
                                }
                                // The adapter gets the adjusted index before it redraws, so the
                                // highlight stays on the same name.
                                pictureAdapter.setSelectedIndex(selectedIndex);
                                AppSettings.getInstance(CollectPictureListFragment.this.getActivity())
                                        .setPictureNames(AppSettings.getInstance(CollectPictureListFragment.this.getActivity())
                                                .serialize(CollectPictureListFragment.this.picNames));

                                pictureAdapter.notifyDataSetChanged();
                            }
                        })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { }
                        }).create().show();
    }

    /** 把旧名称下的收藏参数全部复制到新名称下 */
    private void moveFavorite(String oldName, String newName) {

        Object stored;

        ConcurrentHashMap favorites = new ConcurrentHashMap<>();
        boolean autoPlay = AppSettings.getInstance(getActivity()).readAutoPlay(oldName);

        // 启用默认值
        int windowCount = AppSettings.getInstance(getActivity()).readWindowCount(oldName);
        // A stored window count below 1 is replaced by the default 4.
        if (windowCount < 1) {
            windowCount = 4;
        }

        stored = AppSettings.getInstance(getActivity()).readObject(
                AppSettings.getInstance(getActivity()).devicesKeyFor(oldName));

        // With nothing stored, the empty map created above is the one saved.
        if (stored != null) {
            favorites = (ConcurrentHashMap) stored;
        }

        AppSettings.getInstance(getActivity()).saveFavorites(
                AppSettings.getInstance(getActivity()).serialize(favorites),
                newName);
        AppSettings.getInstance(getActivity()).saveAutoPlay(autoPlay, newName);
        AppSettings.getInstance(getActivity()).saveWindowCount(windowCount, newName);
    }
}
