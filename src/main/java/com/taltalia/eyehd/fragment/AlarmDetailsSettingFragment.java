/*
 * Shows the alarm types and the push switch of one device, and writes the user's choices back to
 * it. onCreateView reads the "device" argument, binds the checkboxes, starts an AlarmService query
 * and wires the save icon. The query's success callback ticks the boxes from the device's
 * comma-separated type table. Toggles land in onCheckedChanged, which keeps selectedTypes and
 * notifyState in step and marks the screen changed. Saving sorts and joins the codes into an int
 * array and sends it with the play node and the push flag, while the skipNextCheck flag decides
 * which checkbox events come from code and must be ignored.
 */
package com.taltalia.eyehd.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import app.model.Device;
import app.listener.callback.LoadingDialog;

import com.Player.Core.PlayerClient;
import com.Player.Source.TAlarmSetInfor;
import com.Player.web.response.DevAlarmInfo;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AccountManager;
import com.taltalia.eyehd.utils.AlarmService;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.Logger;
import com.spcprocloudhd.eyehd.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlarmDetailsSettingFragment extends BaseFrg implements CompoundButton.OnCheckedChangeListener {
    private Device device;
    private View rootView;
    private CheckBox motionCheck;
    private CheckBox blindCheck;
    private CheckBox lossCheck;
    private CheckBox crossCheck;
    private CheckBox areaCheck;
    private CheckBox inCheck;
    private CheckBox outCheck;
    private CheckBox forgetCheck;
    private CheckBox pickupCheck;
    private CheckBox moveCheck;
    private CheckBox faceCheck;
    private CheckBox loiteringCheck;
    private CheckBox parkingCheck;
    private CheckBox gatheringCheck;
    private CheckBox pushCheck;
    private CheckBox[] typeCheckBoxes;
    /**
     * Holds only true values, one per type code read from the device, so a missing key means the
     * box stays unticked.
     */
    private HashMap<String, Boolean> checkedTypes = new HashMap<String, Boolean>();
    private TAlarmSetInfor alarmSetInfo;
    private String deviceId;
    /**
     * Reused by every save; saveAlarmSettings empties it before building the comma-joined code
     * list.
     */
    private StringBuffer typeBuffer = new StringBuffer();
    /**
     * The codes sent on save: filled from the device's table on load, then added to or removed
     * from as boxes are toggled. A loaded code with no checkbox stays in it and is sent back
     * unchanged.
     */
    private ArrayList<String> selectedTypes = new ArrayList<String>();
    /**
     * Index i is the code of typeCheckBoxes[i] and of the matching branch in onCheckedChanged, so
     * the order here, in typeCheckBoxes and in those branches must agree; "18" has no entry.
     */
    private String[] typeCodes = {"2", "3", "4", "10", "11", "12", "13", "14", "15", "16", "17", "19", "20", "21"};
    /**
     * While false, the next checkbox event is swallowed and the flag is set back to true;
     * loadAlarmInfo clears it before each programmatic setChecked.
     */
    boolean skipNextCheck = false;
    /**
     * -1 until a query succeeds, then 0 or 1 from the device, then whatever the push box is
     * toggled to.
     */
    private int notifyState = -1;
    /**
     * Set by any recorded toggle and never cleared, so the save icon does nothing until the first
     * change and saves on every click after it.
     */
    private boolean changed = false;

    /**
     * The boxes are only set inside the success callback; a null result or a null conversion
     * returns before any box or skipNextCheck is touched.
     */
    private void loadAlarmInfo() {
        AlarmService.getInstance().queryAlarmInfo(deviceId, new LoadingDialog(getActivity()) {
            @Override
            public void onFinish() {
                super.onFinish();
                showToastResource(R.string.fail_defense);
            }

            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                if (obj != null) {
                    alarmSetInfo = TAlarmSetInfor.toTAlarmSetInfor((DevAlarmInfo)obj);

                    if (alarmSetInfo == null) {
                        Logger.error("alarmInfo==null");
                        return;
                    }

                    // Its outcome does not last, because pushCheck is set again a few lines below
                    // from iNotifyState.
                    updateNotifyCheckBox();

                    // This local shadows the field, which is why the assignments below qualify it
                    // with AlarmDetailsSettingFragment.this.
                    int notifyState = alarmSetInfo.iNotifyState;
                    Logger.info("notifyState" + notifyState);

                    // The field ends as 1 only when AccountManager.isNotifyEnabled accepts the
                    // info and iNotifyState is 1; every other case leaves 0.
                    if (AccountManager.isNotifyEnabled(alarmSetInfo)) {
                        if (notifyState == 1) {
                            pushCheck.setChecked(true);
                            AlarmDetailsSettingFragment.this.notifyState = 1;
                        } else {
                            pushCheck.setChecked(false);
                            AlarmDetailsSettingFragment.this.notifyState = 0;
                        }
                    } else {
                        pushCheck.setChecked(false);
                        AlarmDetailsSettingFragment.this.notifyState = 0;
                    }

                    if (alarmSetInfo.sAlarmTypeTable != null) {
                        // Example: "2,4,18,12" yields checkedTypes and selectedTypes of 2, 4 and
                        // 12; "18" is dropped because no checkbox carries it. A code listed twice
                        // is added to selectedTypes twice.
                        String[] array = alarmSetInfo.sAlarmTypeTable.split(",");
                        for (int i = 0; i < array.length; i++) {
                            Logger.info("array=" + array[i]);
                            if (array[i].equals("18")) {
                                continue;
                            }

                            checkedTypes.put(array[i], true);
                            selectedTypes.add(array[i]);
                        }

                        // With that example, index 0 (motion, "2"), 2 (loss, "4") and 5 (in, "12")
                        // are ticked and the rest cleared.
                        for (int i = 0; i < typeCheckBoxes.length; i++) {
                            boolean ischeck = (checkedTypes.get(typeCodes[i]) == null) ? false : true;
                            Logger.info("i=" + i + ";ischeck=" + ischeck);
                            // setChecked fires the listener only when the state really changes,
                            // and the listener swallows that one event, so ticking from the table
                            // never edits selectedTypes a second time.
                            skipNextCheck = false;
                            typeCheckBoxes[i].setChecked(ischeck);
                        }

                    }
                    // From here on every toggle is treated as the user's and is recorded.
                    skipNextCheck = true;
                }
            }
        }, getActivity());

    }

    /**
     * Without arguments or a "device" entry it returns early, leaving device, deviceId and the
     * title bar unset.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args == null)
            return;
        if (args.getSerializable("device") == null) {
            return;
        }

        device = (Device) args.getSerializable("device");
        deviceId = device.getDeviceId();
        // Needs rootView, so onCreateView inflates the layout before calling this.
        setupTitleBar(rootView, device.getDevicename(), 12);
    }

    /**
     * backIcon and saveIcon are fields inherited from BaseFrg; setListeners relies on saveIcon
     * being assigned here.
     */
    private void initViews() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.sv_types);
        blindCheck = (CheckBox) rootView.findViewById(R.id.blind_type);
        lossCheck = (CheckBox) rootView.findViewById(R.id.loss_type);
        motionCheck = (CheckBox) rootView.findViewById(R.id.motion_type);
        pushCheck = (CheckBox) rootView.findViewById(R.id.cb_push);
        crossCheck = (CheckBox) rootView.findViewById(R.id.cross_type);
        areaCheck = (CheckBox) rootView.findViewById(R.id.area_type);
        inCheck = (CheckBox) rootView.findViewById(R.id.in_type);
        outCheck = (CheckBox) rootView.findViewById(R.id.out_type);
        forgetCheck = (CheckBox) rootView.findViewById(R.id.foget_type);
        pickupCheck = (CheckBox) rootView.findViewById(R.id.pickup_type);
        moveCheck = (CheckBox) rootView.findViewById(R.id.move_type);
        faceCheck = (CheckBox) rootView.findViewById(R.id.face_type);
        loiteringCheck = (CheckBox) rootView.findViewById(R.id.loitering_type);
        parkingCheck = (CheckBox) rootView.findViewById(R.id.parking_type);
        gatheringCheck = (CheckBox) rootView.findViewById(R.id.gathering_type);

        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        saveIcon = (ImageView) rootView.findViewById(R.id.iv_save);

        pushCheck.setOnCheckedChangeListener(this);
        blindCheck.setOnCheckedChangeListener(this);
        lossCheck.setOnCheckedChangeListener(this);
        motionCheck.setOnCheckedChangeListener(this);
        crossCheck.setOnCheckedChangeListener(this);
        areaCheck.setOnCheckedChangeListener(this);
        inCheck.setOnCheckedChangeListener(this);
        outCheck.setOnCheckedChangeListener(this);
        forgetCheck.setOnCheckedChangeListener(this);
        pickupCheck.setOnCheckedChangeListener(this);
        moveCheck.setOnCheckedChangeListener(this);
        faceCheck.setOnCheckedChangeListener(this);
        loiteringCheck.setOnCheckedChangeListener(this);
        parkingCheck.setOnCheckedChangeListener(this);
        gatheringCheck.setOnCheckedChangeListener(this);

        // Order must match typeCodes: motion 2, blind 3, loss 4, cross 10, area 11, in 12, out 13,
        // forget 14, pickup 15, move 16, face 17, loitering 19, parking 20, gathering 21.
        // pushCheck is not in the array.
        typeCheckBoxes = new CheckBox[]{motionCheck, blindCheck, lossCheck, crossCheck, areaCheck, inCheck, outCheck,
                forgetCheck, pickupCheck, moveCheck, faceCheck, loiteringCheck, parkingCheck, gatheringCheck};

    }


    /**
     * Requires device to be set, since its play node is sent with the codes.
     */
    public void saveAlarmSettings() {
        typeBuffer.delete(0, typeBuffer.length());
        // Sorting is on strings, so ["2", "12", "4"] becomes "12,2,4" in the buffer.
        Collections.sort(selectedTypes);

        for (String key : selectedTypes) {
            appendType(key);
        }

        // 1 turns the push on: notifyState 1 sends 1, while 0 or -1 sends 0.
        int iEnable = 1 == notifyState ? 1 : 0;
        // An empty selection leaves the buffer "", which splits to one empty element; that element
        // is not parsed, so iTypes is {0}.
        String[] array = typeBuffer.toString().split(",");
        int[] iTypes = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            if (!(array[i].equals(""))) {
                iTypes[i] = Integer.parseInt(array[i]);
            }
        }

        // The device id, the parsed codes, the device's play node and the push flag go to
        // AlarmService together.
        AlarmService.getInstance().setAlarmTypes(getActivity(), deviceId, new LoadingDialog() {
            @Override
            public void onFinish() {
                super.onFinish();
                showToastResource(R.string.operation_fail);
            }

            @Override
            public void onSuccess(Object obj) {
                super.onSuccess(obj);
                showToastResource(R.string.operation_success);
            }
        }, iTypes, device.getPlaynode(), iEnable);
    }

    /**
     * With skipNextCheck false, the event is dropped and the flag re-armed, so exactly one event
     * is skipped. The flag starts false, so until a query returns data the first toggle is not
     * recorded.
     */
    @Override
    public void onCheckedChanged(CompoundButton ck, boolean state) {
        if (!skipNextCheck) {
            skipNextCheck = true;
            return;
        }

        // Each type branch uses the same index as the box's slot in typeCheckBoxes: checking
        // appends the code and unchecking removes its first occurrence.
        if (ck == blindCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[1]);
            else
                selectedTypes.remove(typeCodes[1]);
        } else if (ck == lossCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[2]);
            else
                selectedTypes.remove(typeCodes[2]);
        } else if (ck == motionCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[0]);
            else
                selectedTypes.remove(typeCodes[0]);
        } else if (ck == crossCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[3]);
            else
                selectedTypes.remove(typeCodes[3]);
        } else if (ck == areaCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[4]);
            else
                selectedTypes.remove(typeCodes[4]);
        } else if (ck == inCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[5]);
            else
                selectedTypes.remove(typeCodes[5]);
        } else if (ck == outCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[6]);
            else
                selectedTypes.remove(typeCodes[6]);
        } else if (ck == forgetCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[7]);
            else
                selectedTypes.remove(typeCodes[7]);
        } else if (ck == pickupCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[8]);
            else
                selectedTypes.remove(typeCodes[8]);
        } else if (ck == moveCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[9]);
            else
                selectedTypes.remove(typeCodes[9]);
        } else if (ck == faceCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[10]);
            else
                selectedTypes.remove(typeCodes[10]);
        } else if (ck == loiteringCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[11]);
            else
                selectedTypes.remove(typeCodes[11]);
        } else if (ck == parkingCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[12]);
            else
                selectedTypes.remove(typeCodes[12]);
        } else if (ck == gatheringCheck) {
            changed = true;
            if (state)
                selectedTypes.add(typeCodes[13]);
            else
                selectedTypes.remove(typeCodes[13]);
        } else if (ck == pushCheck) {
            // The -1 is always replaced, so after this branch notifyState is 1 when checked and 0
            // when unchecked.
            changed = true;
            notifyState = -1;
            if (state) {
                notifyState = 1;
            } else if (!state)
                notifyState = 0;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The query callback touches pushCheck and typeCheckBoxes, and the save listener uses
     * saveIcon, so initViews must run before loadAlarmInfo and setListeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.act_alarm_details, null);
        Log.i("oncreate", "oncreate");

        readArguments();
        initViews();
        loadAlarmInfo();
        setListeners();

        return rootView;
    }

    private void setListeners() {
        saveIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(changed) {
                    if (changed)
                        saveAlarmSettings();
                }
            }
        });
    }

    /**
     * Builds the comma list in place: appending "12" then "2" gives "12" and then "12,2".
     */
    private void appendType(String type) {
        if (typeBuffer.length() > 0) {
            typeBuffer.append(",").append(type);

        } else {
            typeBuffer.append(type);
        }
    }

    /**
     * The push box is ticked when any of the six notify slots has the phone-push type and a
     * parameter equal to this app's push token.
     */
    protected void updateNotifyCheckBox() {
        String appPushToken = AppSettings.getInstance().getPushToken();
        if(alarmSetInfo != null) {
            boolean checked = alarmSetInfo.iNotifyType_1 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && appPushToken.equals(alarmSetInfo.sNotifyParam_1);
            checked |= alarmSetInfo.iNotifyType_2 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && appPushToken.equals(alarmSetInfo.sNotifyParam_2);
            checked |= alarmSetInfo.iNotifyType_3 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && appPushToken.equals(alarmSetInfo.sNotifyParam_3);
            checked |= alarmSetInfo.iNotifyType_4 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && appPushToken.equals(alarmSetInfo.sNotifyParam_4);
            checked |= alarmSetInfo.iNotifyType_5 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && appPushToken.equals(alarmSetInfo.sNotifyParam_5);
            checked |= alarmSetInfo.iNotifyType_6 == PlayerClient.NPC_D_MON_ALARM_NOTIFY_TYPE_PHONE_PUSH && appPushToken.equals(alarmSetInfo.sNotifyParam_6);
            pushCheck.setChecked(checked);
        }
    }

}
