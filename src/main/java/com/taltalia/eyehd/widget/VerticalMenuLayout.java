/*
 * Vertical control bar whose children are looked up after inflation: window-count radio buttons,
 * play-all and close-all buttons, and three check boxes that each open a popup with add and reduce
 * buttons. User actions go to previewFragment as stopAll, resumePlay, changeWindowNum and
 * onPtzButton calls, so setPreviewFragment must be called before any of them is used. Outside code
 * keeps the bar in sync through operationListener, which selects a window count and switches
 * between the play and close buttons. setAllWindowsMode swaps between the radio and play group and
 * the three check boxes, and while it is on, play state no longer changes button visibility.
 */
package com.taltalia.eyehd.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.common.AppState;
import app.listener.callback.LightController;

import com.taltalia.eyehd.fragment.PreviewFragment;
import com.taltalia.eyehd.utils.ClickUtils;
import com.spcprocloudhd.eyehd.R;

public class VerticalMenuLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
    private LinearLayout secondDirectionMenu;

    private CheckBox focalLengthCheck;
    private CheckBox focusCheck;
    private CheckBox apertureCheck;
    private ImageView closeAllButton;
    private ImageView playAllButton;
    private ImageView addButton;
    private ImageView reduceButton;
    private RadioButton oneWindowButton;
    private RadioButton fourWindowButton;
    private RadioButton nineWindowButton;
    private RadioButton sixteenWindowButton;

    private PreviewFragment previewFragment;
    /**
     * Only one popup exists at a time; each inflatePopup dismisses the old one and replaces it.
     */
    private PopupWindow popupWindow;

    /**
     * While true, setEnabled leaves the play and close buttons hidden.
     */
    private boolean allWindowsMode;

    /**
     * Built in initViews, so it is null until inflation has finished.
     */
    private LightController operationListener;
    View popupView;
    RadioGroup windowGroup;

    public LightController getOperationListener() {
        return operationListener;
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtils counts as a fast double click are dropped before any fragment call.
        if (ClickUtils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
        case R.id.bt_all_close:
            // Auto-play is set before stopping or resuming, so the fragment sees the new flag
            // during that call.
            previewFragment.setAutoPlay(true);
            previewFragment.stopAll(true,false);
            break;
        case R.id.bt_all_play:
            previewFragment.setAutoPlay(false);
            previewFragment.resumePlay();
            break;
        default:
            break;
        }
    }

    public VerticalMenuLayout(Context context) {
        super(context);
    }

    /**
     * Children exist only after inflation, so all lookups and listeners are set up here rather
     * than in the constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Keeps the three check boxes exclusive: checking one opens its popup and unchecks the other
     * two, which come back here with isChecked false and do nothing. Unchecking never dismisses a
     * popup here; the popup's dismiss listener clears all three instead.
     */
    public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView == focalLengthCheck) {
                if (focalLengthCheck.isChecked()) {
                    showPopup(R.layout.pop_focus_length);
                    apertureCheck.setChecked(false);
                    focusCheck.setChecked(false);
                }
            } else if (buttonView == focusCheck) {
                if (focusCheck.isChecked()) {
                    showPopup(R.layout.pop_nearfocus);
                    focalLengthCheck.setChecked(false);
                    apertureCheck.setChecked(false);
                }

            } else if (buttonView == apertureCheck) {
                if (apertureCheck.isChecked()) {
                    showPopup(R.layout.pop_aperture);
                    focalLengthCheck.setChecked(false);
                    focusCheck.setChecked(false);
                }

            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                previewFragment.onPtzButton(v, false);
                break;

            case MotionEvent.ACTION_MOVE:
                previewFragment.onPtzButton(v, false);
                break;
            case MotionEvent.ACTION_UP:
                previewFragment.onPtzButton(v,true);
                break;
        }
        return true;
    }

    /**
     * Starts with the second menu, the three check boxes and the play button hidden, leaving the
     * close button and the radios showing.
     */
    private void initViews() {
        secondDirectionMenu = (LinearLayout) findViewById(R.id.menu_second_direction);
        secondDirectionMenu.setVisibility(View.GONE);
        windowGroup = (RadioGroup) findViewById(R.id.window_group);

        focalLengthCheck = (CheckBox) findViewById(R.id.iv_largefocallength_vertical);
        focalLengthCheck.setOnCheckedChangeListener(checkedChangeListener);
        focusCheck = (CheckBox) findViewById(R.id.iv_farfocus_vertical);
        focusCheck.setOnCheckedChangeListener(checkedChangeListener);
        apertureCheck = (CheckBox) findViewById(R.id.iv_largaperture_vertical);
        apertureCheck.setOnCheckedChangeListener(checkedChangeListener);

        focalLengthCheck.setVisibility(View.GONE);
        focusCheck.setVisibility(View.GONE);
        apertureCheck.setVisibility(View.GONE);

        playAllButton = (ImageView) findViewById(R.id.bt_all_play);
        playAllButton.setVisibility(View.GONE);
        closeAllButton = (ImageView) findViewById(R.id.bt_all_close);
        playAllButton.setOnClickListener(this);
        closeAllButton.setOnClickListener(this);//开启一级菜单监听事件

        oneWindowButton = (RadioButton) findViewById(R.id.bt_one);
        fourWindowButton = (RadioButton) findViewById(R.id.bt_four);
        // Checked before the group listener is attached, so this initial state never calls
        // changeWindowNum.
        fourWindowButton.setChecked(true);
        nineWindowButton = (RadioButton) findViewById(R.id.bt_nine);
        sixteenWindowButton = (RadioButton) findViewById(R.id.bt_sixteen);

        // Each case also checks the button's own state, so a window count is sent only for the
        // button that is now checked.
        windowGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId){
                    case R.id.bt_one :
                        if (oneWindowButton.isChecked()) {
                            previewFragment.changeWindowNum(1);
                        }
                        break;
                    case R.id.bt_four :
                        if (fourWindowButton.isChecked()) {
                            previewFragment.changeWindowNum(4);
                        }
                        break;
                    case R.id.bt_nine :
                        if (nineWindowButton.isChecked()) {
                            previewFragment.changeWindowNum(9);
                        }
                        break;
                    case R.id.bt_sixteen :
                        if (sixteenWindowButton.isChecked()) {
                            previewFragment.changeWindowNum(16);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        operationListener = new LightController() {

            @Override
            public void changeWindowCount(int windowNums) {
                // Checking a radio that is not already checked fires the group listener above,
                // which calls changeWindowNum again with the same count. Counts other than 1, 4, 9
                // and 16 leave the radios unchanged.
                switch (windowNums) {
                    case 1:
                        oneWindowButton.setChecked(true);
                        break;
                    case 4:
                        fourWindowButton.setChecked(true);
                        break;
                    case 9:
                        nineWindowButton.setChecked(true);
                        break;
                    case 16:
                        sixteenWindowButton.setChecked(true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void setEnabled(boolean isPlaying) {
                if (!allWindowsMode) {
                    if (isPlaying) {
                        closeAllButton.setVisibility(View.VISIBLE);
                        playAllButton.setVisibility(View.GONE);
                    } else {
                        playAllButton.setVisibility(View.VISIBLE);
                        closeAllButton.setVisibility(View.GONE);
                    }
                }
            }


        };
    }

    /**
     * 是否展开窗口
     *
     * @return 展开了返回true,否则返回false
     */
    private boolean isPopupShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    public VerticalMenuLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPreviewFragment(PreviewFragment previewFragment) {
        this.previewFragment = previewFragment;
    }

    public VerticalMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs popupWindow to be set, so it is called only from inflatePopup after the window is
     * created. With it, touches outside the popup dismiss it.
     */
    public void configurePopup() {
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
    }

    /**
     * inflatePopup has already dismissed and replaced popupWindow, so the check below sees the
     * new, unshown window. The popup layout needs a background, since its alpha is set to 100 of
     * 255. Example: screenHeight 1920 and a menu height of 120 place it at y 1680 from the top.
     */
    public void showPopup(int resource){
        inflatePopup(resource);
        if (isPopupShowing()) popupWindow.dismiss();
        popupView.getBackground().setAlpha(100);
        int menuHeight = (int) getResources().getDimension(R.dimen.first_menu_height);
        popupWindow.showAtLocation(previewFragment.getActivity().getWindow().getDecorView(),
                Gravity.TOP,0,  AppState.screenHeight - 2 * menuHeight);
    }



    /**
     * Only the three known layouts reassign addButton and reduceButton; both get this view as
     * their touch listener so holding them drives onPtzButton.
     */
    private void inflatePopup( int id) {
        LayoutInflater inflater = LayoutInflater.from(previewFragment.getActivity());
        popupView = inflater.inflate(id, null);
        switch (id) {
            case R.layout.pop_focus_length:// 如果是显示焦距弹出框
                addButton = (ImageView) popupView.findViewById(R.id.add_focal_length);
                reduceButton = (ImageView) popupView.findViewById(R.id.reduce_focal_length);
                break;
            case R.layout.pop_nearfocus:// 如果显示焦点弹出框
                addButton = (ImageView) popupView.findViewById(R.id.add_focus);
                reduceButton = (ImageView) popupView.findViewById(R.id.reduce_focus);
                break;
            case R.layout.pop_aperture:
                addButton = (ImageView) popupView.findViewById(R.id.add_aperture);
                reduceButton = (ImageView) popupView.findViewById(R.id.reduce_aperture);
                break;
            default:
                break;
        }
        addButton.setOnTouchListener(this);
        reduceButton.setOnTouchListener(this);

        // Dismissing first fires the old window's dismiss listener before the new window replaces
        // it.
        if (popupWindow != null) popupWindow.dismiss();
        // The popup is 5/8 of the screen width, so 1080 px gives 675 px.
        popupWindow = new PopupWindow(popupView, (int) (5 * AppState.screenWidth / 8.0f), ViewGroup.LayoutParams.WRAP_CONTENT);
        configurePopup();
        // Unchecking all three on dismiss means the next check of any box opens its popup again.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                focusCheck.setChecked(false);
                apertureCheck.setChecked(false);
                focalLengthCheck.setChecked(false);
            }
        });
    }

    public void dismissPopup() {
        // Does nothing when no popup exists or it is already hidden.
        if (isPopupShowing()) {
            popupWindow.dismiss();
        }
    }

    public void setAllWindowsMode(boolean allWindows) {
        // All-windows mode hides the window-count radios and both play buttons and shows the three
        // check boxes; the other mode reverses this, with the close button shown and the play
        // button hidden.
        if (allWindows) {
            oneWindowButton.setVisibility(View.GONE);
            fourWindowButton.setVisibility(View.GONE);
            nineWindowButton.setVisibility(View.GONE);
            sixteenWindowButton.setVisibility(View.GONE);
            playAllButton.setVisibility(View.GONE);
            closeAllButton.setVisibility(View.GONE);

            focalLengthCheck.setVisibility(View.VISIBLE);
            focusCheck.setVisibility(View.VISIBLE);
            apertureCheck.setVisibility(View.VISIBLE);
            allWindowsMode = true;
        } else {
            oneWindowButton.setVisibility(View.VISIBLE);
            fourWindowButton.setVisibility(View.VISIBLE);
            nineWindowButton.setVisibility(View.VISIBLE);
            sixteenWindowButton.setVisibility(View.VISIBLE);
            playAllButton.setVisibility(View.GONE);
            closeAllButton.setVisibility(View.VISIBLE);

            focalLengthCheck.setVisibility(View.GONE);
            focusCheck.setVisibility(View.GONE);
            apertureCheck.setVisibility(View.GONE);
            allWindowsMode = false;
        }
    }

}
