/*
 * Shows the images and videos found by ImageSearcher in a grid with sticky headers, and has two
 * modes. In Normal mode a tap opens ImagePagerActivity. In Edit mode items are selected so they
 * can be shared or deleted. Every reload goes through requestPermission, which asks for the
 * storage permission group and, once it is granted, runs refreshFileList to rescan and replace the
 * adapter's data. The adapter reports selections back through onSelectionChanged, which stores the
 * selected paths that share and delete act on. The permission callbacks and onResume share the
 * skipNextResume and requestingPermission flags, and these decide whether onResume reloads.
 */
package com.taltalia.eyehd.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import common.app.core.adapter.FileAdapter;
import common.app.core.listener.ItemSelectorListener;
import app.model.AlarmMode;
import app.core.base.model.ImageFile;

import com.qing.mvpart.util.DialogUtils;
import com.qing.mvpart.util.PackageUtils;
import com.taltalia.eyehd.activity.ImagePagerActivity;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.image.ImageSearcher;
import com.taltalia.eyehd.utils.CommonUtils;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.widget.stickygridheaders.StickyGridHeadersGridView;
import com.spcprocloudhd.eyehd.R;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Setting;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileManagerFragment extends BaseFrg implements View.OnClickListener, ItemSelectorListener, MainActivity.OnContentShowCompletedListener {

    /**
     * Paths last reported by the adapter through onSelectionChanged. It stays null until the first
     * report, and share, delete and onResume all treat null the same as an empty selection.
     */
    private List<String> selectedPaths;
    /**
     * Starts empty. Each scan replaces this reference with the result list itself, which is then
     * passed to the adapter through setData. The item click handler serializes whichever list the
     * field holds at that moment.
     */
    private List<ImageFile> fileList = new ArrayList<>();
    private StickyGridHeadersGridView gridView;
    private FileAdapter adapter;
    private ImageView editButton;
    private ImageView cancelEditButton;
    private MainActivity activity;
    private ImageSearcher imageScanner;
    private RelativeLayout editLayout;
    private ImageView selectAllButton;
    private ImageView shareButton;
    private ImageView deleteButton;
    private View rootView;
    /**
     * Normal or Edit. It decides whether a tap opens the pager and whether a long press enters
     * edit mode. setMode keeps it in step with the adapter.
     */
    public AlarmMode mode;

    /**
     * Set by the denied callback; the next onResume consumes it and returns without reloading.
     */
    public boolean skipNextResume = false;
    /**
     * True from the start of requestPermission until a granted or denied callback runs.
     */
    public boolean requestingPermission = false;

    /**
     * Passed to adapter.toggleSelectAll and then flipped, so the adapter receives the state from
     * before the press.
     */
    private boolean allSelected = false;

    /**
     * The scan result arrives in a callback. Any selection is dropped before the new list reaches
     * the adapter, so no selection carries over to the rescanned files.
     */
    private void refreshFileList(){
        imageScanner.searchMedia(new ImageSearcher.ResultCallback() {
            @Override
            public void onResult(List<ImageFile> result) {
                fileList.clear();
                fileList = result;
                adapter.clearSelection();
                adapter.setData(fileList);
                adapter.loaded = true;
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initViews() {
        cancelEditButton = (ImageView) rootView.findViewById(R.id.iv_file_edit_cancel2);
        cancelEditButton.setOnClickListener(this);
        editButton = (ImageView) rootView.findViewById(R.id.iv_file_edit2);
        editButton.setOnClickListener(this);
        gridView = (StickyGridHeadersGridView) rootView.findViewById(R.id.file_grid);

        editLayout = (RelativeLayout) rootView.findViewById(R.id.rl_edit2);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_file_share);
        deleteButton = (ImageView) rootView.findViewById(R.id.iv_file_delete);
        selectAllButton = (ImageView) rootView.findViewById(R.id.iv_all_select_file);
        selectAllButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // The scanner and adapter are created here, so initViews must run before any reload or
        // setMode call. onCreateView runs it before onResume can fire.
        imageScanner = new ImageSearcher(getActivity());
        // The adapter starts with the mode that onCreateView set to Normal just before calling
        // initViews.
        adapter = new FileAdapter(getActivity(), fileList, gridView, mode);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps in Edit mode do nothing in this handler.
                if (mode == AlarmMode.Normal) {
                    Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                    Bundle bundleObject = new Bundle();
                    // The pager gets the whole list under image_urls and the tapped position under
                    // image_index. If it answers request 100 with result code 200 and data,
                    // onActivityResult reloads.
                    bundleObject.putSerializable("image_urls", (Serializable) fileList);
                    intent.putExtra("image_index", position);
                    intent.putExtras(bundleObject);
                    startActivityForResult(intent, 100);
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // In Edit mode the long press is left unhandled by returning false; in Normal mode
                // it is consumed.
                if (mode == AlarmMode.Edit) {
                    return false;
                }
                if (mode == AlarmMode.Normal) {
                    // setMode runs first, so the adapter is already in Edit mode with this
                    // fragment as its selection listener when the pressed item is selected.
                    setMode(AlarmMode.Edit);
                    adapter.selectItem(position);
                }
                return true;
            }
        });
    }

    /**
     * Returns at once on an empty or null selection. Otherwise it deletes each selected path only
     * after the storage permission is granted. The result of each File.delete is not checked; the
     * rescan that follows shows whatever remains on disk.
     */
    protected void deleteSelectedFiles(){
        if(selectedPaths==null || selectedPaths.isEmpty()){
            return;
        }
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> grantedPermissions) {
                // Cleared before the work so that later onResume calls can reload again.
                requestingPermission = false;
                for(String filePath: selectedPaths){
                    File file = new File(filePath);
                    file.delete();
                }
                refreshFileList();
            }
        });
    }

    /**
     * Rescans after a permission check. It is called from onResume, from onActivityResult, and
     * from the settings action of the permission-denied dialog.
     */
    public void reloadFiles(){
        requestPermission(new Action<List<String>>() {
            @Override
            public void onAction(List<String> grantedPermissions) {
                requestingPermission = false;
                refreshFileList();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 200 with non-null data from the pager triggers a rescan; any other
        // result leaves the grid as it is.
        if (resultCode == 200&&data!=null) {
            reloadFiles();
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by view identity, not by id.
        if (v == editButton) {
            setMode(AlarmMode.Edit);
        } else if (v == cancelEditButton) {
            setMode(AlarmMode.Normal);
            // Resetting the flag makes the next select-all press pass false again.
            allSelected = false;
        } else if (v == shareButton) {
            if(selectedPaths==null || selectedPaths.isEmpty()){
                return;
            }
            // Builds one URI per selected file. On Android N and above it uses FileProvider with
            // the authority set to the package name plus ".fileprovider"; below N it uses a plain
            // file URI.
            List<Uri> uris = new ArrayList<>();
            String mimetype = null;
            boolean images = true;
            for(int i=0; i<selectedPaths.size(); i++){
                File file = new File(selectedPaths.get(i));
                // Overwritten on each pass, so after the loop it holds the MIME type of the last
                // selected file, and only that value can type the intent.
                mimetype = CommonUtils.getMimeType(file.getAbsolutePath());
                if (!mimetype.startsWith("image/")) {
                    images = false;
                }
                Uri uri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String packageName = PackageUtils.getPackageName(AndroidApplication.getInstance()) + ".fileprovider";
                    uri = FileProvider.getUriForFile(AndroidApplication.getInstance(), packageName, file);
                }else{
                    uri = Uri.fromFile(file);
                }
                uris.add(uri);
            }
            boolean isMulti = uris.size()>1;
            Intent shareIntent = new Intent(isMulti ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Receivers need the read grant to open FileProvider content URIs.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            if(isMulti) {
                if(images) {
                    shareIntent.setType(mimetype);
                }else{
                    shareIntent.setType("file/*");
                }
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList) uris);
            }else{
                shareIntent.setType(mimetype);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            // The share starts only if some activity can handle the intent; otherwise the click
            // does nothing.
            if(CommonUtils.isIntentAvailable(getActivity(), shareIntent)) {
                startActivity(shareIntent);
            }
        } else if (v == deleteButton) {
            if(selectedPaths==null || selectedPaths.isEmpty()){
                return;
            }
            // Deletion runs only from the positive button of this confirmation; the negative
            // button just closes the dialog.
            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.resure_delete))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            deleteSelectedFiles();
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .create().show();
        } else if (v == selectAllButton) {
            // The first press passes false and the second passes true, alternating after that
            // until cancel resets the flag.
            adapter.toggleSelectAll(allSelected);
            if(allSelected) {
                allSelected = false;
            }else {
                allSelected = true;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_filemanager, null);
        activity = (MainActivity) getActivity();
        // Set before initViews because the adapter constructor receives the current mode.
        mode = AlarmMode.Normal;
        initViews();
        // Registers this fragment with the host MainActivity, so the host must be a MainActivity.
        activity.setOnContentShowCompletedListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the list and the selection and releases the adapter. The next onCreateView
        // builds a new adapter over the same list object.
        fileList.clear();
        adapter.clearSelection();
        adapter.release();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding and showing are forwarded to onPause and onResume, so showing the fragment again
        // runs the reload rules in onResume.
        if(hidden){
            onPause();
        }else{
            onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // no reload while a permission request runs or right after one was denied
        if(skipNextResume || requestingPermission){
            skipNextResume = false;
            return;
        }
        // Reload only when nothing is selected, because a reload clears the selection in the
        // adapter.
        if(selectedPaths==null || selectedPaths.isEmpty()){
            reloadFiles();
        }
    }

    /**
     * Entering Edit disables share and delete until onSelectionChanged reports a count above zero.
     * Entering Normal detaches the adapter's selection listener.
     */
    public void setMode(AlarmMode newMode) {
        Logger.info("setMode = ");
        mode = newMode;

        adapter.setMode(mode);
        if (mode == AlarmMode.Edit) {

            adapter.setOnItemSelectorListener(this);
            editLayout.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else if (mode == AlarmMode.Normal) {

            // Cleared while still listened to, so that this page's selection empties too.
            adapter.clearSelection();
            adapter.setOnItemSelectorListener(null);
            editLayout.setVisibility(View.GONE);
            editButton.setVisibility(View.VISIBLE);
        }

        Logger.info("end setMode = ");
    }

    @Override
    public void onSelectionChanged(int count, Object data) {
        // A count above zero enables both buttons and zero disables them. Any other count leaves
        // them as they were, but the paths are still stored.
        selectedPaths = (List<String>)data;
        if(count>0){
            shareButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }else if(count==0){
            shareButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
    }


    /**
     * Raises requestingPermission and asks for the storage group. The granted callback must clear
     * the flag itself, as both callers do. On denial it sets skipNextResume, clears the flag, and
     * shows a dialog whose settings action retries through reloadFiles.
     */
    private void requestPermission(final Action<List<String>> callback){
        requestingPermission = true;
        AndPermission.with(getActivity()).runtime()
                .permission(Permission.Group.STORAGE)
                .onGranted(callback)
                .onDenied(new Action<List<String>>(){
                    @Override
                    public void onAction(List<String> deniedPermissions) {
                        skipNextResume = true;
                        requestingPermission = false;
                        DialogUtils.showPermissionDeniedDialog(getActivity(), deniedPermissions, new Setting.Action() {
                            @Override
                            public void onAction() {
                                reloadFiles();
                            }
                        });
                    }
                })
                .start();
    }
}
