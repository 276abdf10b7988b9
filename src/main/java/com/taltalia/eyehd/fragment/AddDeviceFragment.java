/*
 * Drives a device form that adds a device by serial number or by IP/domain address and port, or
 * shows a stored device read-only and lets it be modified. Saving first validates the form, then
 * queries the device's channel count on an executor thread. The count comes back through
 * messageHandler, which either adds the device or, after a modify, updates the channel count on
 * the server and refreshes the device list. Mode (EDIT, READONLY, MODIFY) and selectedType (0
 * serial, 1 IP) decide which fields are shown and enabled, and realIndex and playbackIndex pack
 * into one streamAll value from 0 to 5. Results go to the caller's Handler as 1 for success and -1
 * for failure, and the fragment also rewrites shared state: the cached device names, the channels
 * being previewed and the saved channel groups.
 */
package com.taltalia.eyehd.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.PickerAdapter;
import app.model.Device;
import app.db.ActivityCleanup;
import app.common.AppState;
import app.exception.DataException;
import app.executor.ExecutorManager;
import app.handler.MessageHandler;
import app.listener.callback.LoadingDialog;

import com.Player.Core.PlayerClient;
import com.Player.web.response.ResponseCommon;
import com.Player.web.websocket.ClientCore;
import com.Player.web.websocket.Header;
import com.qing.mvpart.util.DialogUtils;
import com.taltalia.eyehd.activity.MainActivity;
import com.taltalia.eyehd.app.AndroidApplication;
import com.taltalia.eyehd.app.BaseFrg;
import com.taltalia.eyehd.utils.AppSettings;
import com.taltalia.eyehd.utils.ClickUtils;
import com.taltalia.eyehd.utils.DeviceManager;
import com.taltalia.eyehd.utils.Logger;
import com.taltalia.eyehd.utils.MessageUtil;
import com.spcprocloudhd.eyehd.R;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 手动添加设备
 */
public class AddDeviceFragment extends BaseFrg implements OnClickListener {


	/**
	 * Form inputs; they have no access modifier so ChannelCountCallback and ChannelCountRunnable
	 * in the same package can read them.
	 */
	EditText etDeviceName;
	EditText etServerAddress;
	EditText etServerPort;
	EditText etSerial;
	EditText etUsername;
	EditText etPassword;
	EditText etChannel;

	/**
	 * Labels and divider rows, shown or hidden together with the matching inputs when the
	 * connection type changes.
	 */
	private TextView tvServerAddress;
	private TextView tvServerPort;
	private TextView tvSerial;
	private TextView tvSerialDiv;
	private TextView tvServerAddressDiv;
	private TextView tvServerPortDiv;

	private MainActivity mainActivity;


	private TextView tvDevType;
	private TextView tvReal;
	private TextView tvPlayback;

	private String[] devTypes;
	private String[] realPreviewItems;
	private String[] playbackItems;

	/**
	 * Field whose picker is open; onClick sets it before showPickerDialog, and the item click
	 * reads it to decide which index to update.
	 */
	private TextView pendingTarget;

	/**
	 * The picker dialog on screen; each showPickerDialog call replaces it, and both the cancel
	 * text and an item click dismiss it.
	 */
	private Dialog dialog;
	/**
	 * Connection type and index into devTypes: TYPE_SERIAL (0) or TYPE_IP (1), the same values as
	 * Device.linktype.
	 */
	private int selectedType = 0;

	private int TYPE_SERIAL = 0;
	private int TYPE_IP = 1;

	/**
	 * Packed stream choice from the stored device; applySelection unpacks it as realIndex = value
	 * / 2 and playbackIndex = value % 2, so the default 2 means real index 1 and playback index 0.
	 */
	private int selectedStreamAll = 2;
	private int realIndex = 1;
	private int playbackIndex = 1;

	private Button toPreviewButton;

	/**
	 * Created in onCreateView and unregistered in onDestroyView.
	 */
	private BroadcastReceiver scanReceiver;

	/**
	 * Starts in EDIT for a new device; loadDeviceInfo switches to READONLY when a stored device is
	 * passed in.
	 */
	private EditMode mode = EditMode.EDIT;
	/**
	 * Device shown or edited; null for a new device until an add succeeds, and replaced by the
	 * "selectDev" argument or by the entry fetched back from the device list.
	 */
	private Device device;

	private View rootView;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Name the device had when loaded or last saved; saveDevice compares against it to skip the
	 * duplicate check for an unchanged name, and renameCachedName uses it to find the cached
	 * entry.
	 */
	String originalName;
	private ArrayList<String> groupNames;

	// 0: 修改后的通道数结果, 1: 序列号添加, 2: IP添加
	Handler messageHandler = new Handler() {
		// Built with no Looper, so messages run on the thread that constructed the fragment;
		// worker threads post channel counts here. In every case msg.obj carries the caller's
		// result Handler.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				// arg1 is the freshly queried channel count and arg2 the count the form showed
				// before saving, both set by ChannelCountRunnable.
				final int channelNum = msg.arg1;
				int oldChannelNum = msg.arg2;
				final Handler resultHandler = (Handler) msg.obj;
				// Only a positive count that differs is pushed to the server, keyed by the
				// device's play-node id; e.g. shown 4 and queried 8 sends 8, while a query result
				// of 0 or 4 goes straight to the list refresh.
				if (channelNum > 0 && oldChannelNum != channelNum) {
					ClientCore.getInstance().modifyDevNum(
							String.valueOf(device.getPlaynode().node.dwNodeId),
							device.getDeviceId(), channelNum, new Handler() {
								@Override
								public void handleMessage(Message result) {
									ResponseCommon response = (ResponseCommon) result.obj;
									Header header;
									// A header code of 200 counts as success; a missing response
									// or header, or any other code, reports -1.
									if (response != null && (header = response.h) != null
											&& header.e == 200) {
										etChannel.setText(String.valueOf(channelNum));
										refreshDeviceList(resultHandler);
									} else {
										showToast(getString(R.string.modify_fail));
										MessageUtil.sendResult(resultHandler, -1);
									}
									super.handleMessage(result);
								}
							});
				} else {
					refreshDeviceList(resultHandler);
				}
				break;
			}
			case 1:
				addDeviceWithChannels(msg, TYPE_SERIAL);
				break;
			case 2:
				addDeviceWithChannels(msg, TYPE_IP);
				break;
			default:
				break;
			}
		}
	};

	void initViews() {
		devTypes = getResources().getStringArray(R.array.devType);
		// 增加码流
		realPreviewItems = getResources().getStringArray(R.array.maliu);
		playbackItems = getResources().getStringArray(R.array.maliu_playback);

		// 设备类型
		tvDevType = (TextView) rootView.findViewById(R.id.et_devtype);
		// 通道
		etChannel = (EditText) rootView.findViewById(R.id.et_chanel);
		// The channel count is filled in by code; no mode enables this field for typing.
		disableView(etChannel);
		// 增加码流
		tvReal = (TextView) rootView.findViewById(R.id.et_real);
		tvPlayback = (TextView) rootView.findViewById(R.id.et_playback);

		tvServerAddress = (TextView) rootView
				.findViewById(R.id.tv_server_address);
		tvServerPort = (TextView) rootView.findViewById(R.id.tv_server_port);
		tvSerial = (TextView) rootView.findViewById(R.id.tv_serial);

		tvSerialDiv = (TextView) rootView.findViewById(R.id.tv_serial_div);
		tvServerAddressDiv = (TextView) rootView
				.findViewById(R.id.tv_server_address_div);
		tvServerPortDiv = (TextView) rootView
				.findViewById(R.id.tv_server_port_div);

		// 设备名称
		etDeviceName = (EditText) rootView.findViewById(R.id.et_name);
		String defaultDeviceName = "Demo 01";
		etDeviceName.setText(defaultDeviceName);
		// The server address
		etServerAddress = (EditText) rootView
				.findViewById(R.id.et_server_address);
		// 服务器端口
		etServerPort = (EditText) rootView.findViewById(R.id.et_server_port);
		// 服务器序列号
		etSerial = (EditText) rootView.findViewById(R.id.et_serial);
		// A tap on the right-hand drawable asks to scan a code into the serial field; other
		// touches fall through to normal editing. The flag on DeviceManagementFragment is set on
		// every touch event.
		etSerial.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				DeviceManagementFragment.isEditing = true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Without a right drawable (disableView removes it) the touch is not consumed.
					if (etSerial.getCompoundDrawables()[2] == null) {
						return false;
					}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					int h = etSerial.getCompoundDrawables()[2].getBounds()
							.height();
					// The hit box is the icon's height centred vertically: a 100 px field with a
					// 40 px icon gives fromTop 30 and a band from 30 to 70.
					int fromTop = (etSerial.getHeight() - h) / 2;

					// Horizontally the box runs from where the right padding area, which includes
					// the icon, starts to where the plain right padding begins.
					boolean isInnerWidth = x > (etSerial.getWidth() - etSerial
							.getTotalPaddingRight()) && x < (etSerial.getWidth() - etSerial
							.getPaddingRight());

					boolean isInnerHeight = y > fromTop && y < (fromTop + h);

					if (isInnerWidth&& isInnerHeight) {
						requestScan();
						return true;
					}
				}
				return false;
			}
		});

		// 设备用户名
		etUsername = (EditText) rootView.findViewById(R.id.et_uname);
		etUsername.setText("admin");

		// 设备密码
		etPassword = (EditText) rootView.findViewById(R.id.et_pwd);

		WindowManager windowManager = (WindowManager) getActivity()
				.getSystemService(Context.WINDOW_SERVICE);
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();
		toPreviewButton = (Button) rootView
				.findViewById(R.id.to_preview_devlist);
		toPreviewButton.setOnClickListener(this);
		// The preview button takes a quarter of the screen width and an eighteenth of its height,
		// e.g. 1080 x 1920 gives 270 x 106.
		ViewGroup.LayoutParams params = toPreviewButton.getLayoutParams();
		params.width = screenWidth / 4;
		params.height = screenHeight / 18;
		toPreviewButton.setLayoutParams(params);

		etPassword.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		etPassword.setText("");
		
		// Without arguments the form stays a blank add form.
		Bundle bundle = getArguments();
		if (null == bundle) {
			return;
		}
		// A "device" argument opens an existing device; it must come with "dev_list_index", which
		// is unboxed to an int and later handed to deleteDevice.
		if (bundle.get("device")!=null) {
			final int index=(int) bundle.get("dev_list_index");
			device = (Device) bundle.get("device");
			if(device!=null){
				setupTitleBar(rootView, getString(R.string.info_dev), 16);
				originalName = device.getDevicename();
				setViewText(etDeviceName, originalName);
				// loadDeviceInfo needs toPreviewButton, found above, and leaves the form READONLY.
				loadDeviceInfo();
				Logger.info("add selectedType="+selectedType);
				titleText = (TextView) rootView.findViewById(R.id.tv_app_title_text);
				titleText.setText(originalName);
				titleText.setVisibility(View.VISIBLE);
				tertiaryIcon = (ImageView) rootView.findViewById(R.id.iv_delete);
				tertiaryIcon.setVisibility(View.VISIBLE);
				// The delete icon passes the list index from the arguments to the host fragment.
				tertiaryIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.deleteDevice(index);
					}
				});
			}
			
		}
		
	}

	/**
	 * Trims only when the name starts or ends with a space; an all-space name shows a toast and
	 * returns an empty string, which callers still pass on to checkNameExists.
	 */
	private String getTrimmedName() {
		String name = getViewText(etDeviceName);
		if (name.startsWith(" ")
				|| name.endsWith(" ")) {
			name = name.trim();
			if (name.length() == 0) {
				showToast(getString(R.string.input_device_name));
				return "";
			}
		}
		return name;
	}

	
	
	/**
	 * Receives the scanner's result broadcast and writes its "result" extra into the serial field;
	 * registered for the lifetime of the view.
	 */
	private class ScanResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.zxing.activity.ACTION_SCAN_RESULT")) {
				String result = intent.getExtras().getString("result");
				etSerial.setText(result);
			}
		}

	}

	/**
	 * Asks for confirmation before starting the scanner; the scanned value comes back through
	 * ScanResultReceiver, not as an activity result.
	 */
	private void requestScan() {
		DialogUtils.showConfirm(getActivity(), new DialogUtils.ConfirmCallback(getActivity()) {
			@Override
			public void onConfirm() {
				openScanner();
			}
		});
	}

	private void openScanner() {
		Intent intent = new Intent(getActivity(), CaptureActivity.class);
		startActivity(intent);
	}

	/**
	 * Must be paired with unregisterScanReceiver; onCreateView and onDestroyView do this once per
	 * view.
	 */
	private void registerScanReceiver() {
		scanReceiver = new ScanResultReceiver();
		IntentFilter filter = new IntentFilter("com.zxing.activity.ACTION_SCAN_RESULT");
		getActivity().registerReceiver(scanReceiver, filter);
	}

	private void unregisterScanReceiver() {
		getActivity().unregisterReceiver(scanReceiver);
	}

	/**
	 * Sets the bounds to the intrinsic size because setCompoundDrawables, used by
	 * setRightDrawable, expects drawables whose bounds are already set.
	 */
	public Drawable loadDrawable(int id) {
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight());
		return drawable;
	}

	/**
	 * EDIT is the new-device form, READONLY shows a saved device and MODIFY edits it; the right
	 * title icon saves from EDIT and MODIFY and moves READONLY to MODIFY.
	 */
	public enum EditMode {
		EDIT, READONLY, MODIFY
	}

	private DeviceListListener listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The listener is the grandparent fragment, so this fragment must sit two levels deep
		// under a DeviceListListener; otherwise getParentFragment returns null or the cast throws.
		listener = (DeviceListListener) getParentFragment().getParentFragment();
	}

	/**
	 * Implemented by the host fragment to lock or unlock its device list and to delete the device
	 * at a list index.
	 */
	public interface DeviceListListener {
		void setListEnabled(boolean enabled);
		void deleteDevice(int index);
	}

	/**
	 * Called after a successful add to lock the form and call setListEnabled(false) on the host.
	 */
	public void finishEditing() {
		setMode(EditMode.READONLY);
		listener.setListEnabled(false);
	}

	@SuppressWarnings("deprecation")
	public void disableAddressFields() {
		disableView(etServerAddress);
		disableView(etServerPort);
	}

	@SuppressWarnings("deprecation")
	public void loadDeviceInfo() {
		// Registers the shown device with DeviceManager before filling the form.
		DeviceManager.getInstance().addDevice(device);
		toPreviewButton.setVisibility(View.VISIBLE);

		String username = device.username;
		setViewText(etUsername, username);

		String password = device.pwd;
		if (TextUtils.isEmpty("")) {
			setViewText(etPassword, password);
		} else {
			etPassword.setText(password);
		}

		setViewText(etChannel, "" + device.channels);

		// 根据连接方式，设置地址和端口
		if (device.linktype == 1) {
			setViewText(etServerAddress, device.address);
			setViewText(etServerPort, "" + device.port);
		} else if (device.linktype == 0) {
			setViewText(etServerAddress, AppState.defaultAddress);
			setViewText(etServerPort, "" + AppState.defaultPort);
		}

		String serial = device.serial;
		setViewText(etSerial, serial);
		// 增加码流选择
		selectedStreamAll = device.streamAll;

		setChannelCount(device.getChannels());
		// setSelectedType relies on link types 0 and 1 matching TYPE_SERIAL and TYPE_IP;
		// applySelection, run last, redraws the type, stream pickers and layout from these values.
		setSelectedType(device.linktype);
		Logger.info("linktype="+device.linktype+"selectedType="+selectedType);
		setMode(EditMode.READONLY);
		Logger.info("selectedType="+selectedType);
		applySelection();
	}

	/**
	 * 弹出选择对话框
	 * 
	 * @param title
	 * @param items
	 * @param selectedPosition
	 */
	public void showPickerDialog(String title, String[] items,
			int selectedPosition) {
		// Builds a bottom-anchored, full-width dialog listing items with selectedPosition
		// highlighted; the caller sets pendingTarget first so the item click knows which field to
		// update.
		LinearLayout layout = (LinearLayout) getInflater().inflate(
				R.layout.adddev_dialog, null);
		TextView tvCancel = (TextView) layout.findViewById(R.id.tv_adddev);
		((TextView) layout.findViewById(R.id.tv_dialog_title)).setText(title);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		setupPickerList((ListView) layout.findViewById(R.id.lv_adddev), items,
				selectedPosition);
		dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
		dialog.setContentView(layout);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams attributes = window.getAttributes();
		attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
		attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(attributes);
		dialog.show();
	}

	/**
	 * 配置list列表
	 * 
	 * @param listView
	 * @param strings
	 * @param selectedPosition
	 */
	public void setupPickerList(ListView listView,
			final String[] strings, int selectedPosition) {
		final PickerAdapter adapter = new PickerAdapter(getActivity(), strings,
				selectedPosition);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The picked position is written back to the adapter so it stays highlighted, and
				// the dialog closes before the target is updated.
				adapter.selectedPosition = position;
				adapter.notifyDataSetChanged();

				dialog.dismiss();

				pendingTarget.setText(adapter.getItem(position));

				// Choosing serial hides and disables the address fields; choosing IP enables
				// address and port, fills the address from the device or leaves it blank, and
				// resets the port to AppState.defaultDomainPort before switching the layout.
				if (pendingTarget == tvDevType) {
					selectedType = position;
					if (selectedType == TYPE_SERIAL) {
						updateLayoutForType(TYPE_SERIAL);
						disableAddressFields();
					} else if (selectedType == TYPE_IP) {
						enableWithIcon(etServerAddress, R.drawable.deviceadd_btn_clear_n);
						enableWithIcon(etServerPort, R.drawable.deviceadd_btn_clear_n);
						if (device == null) {
							etServerAddress.setText("");
						} else {
							etServerAddress.setText(device.address);
						}
						etServerPort.setText("" + AppState.defaultDomainPort);
						updateLayoutForType(TYPE_IP);
					}
				} else if (pendingTarget == tvReal) {
					realIndex = position;
				} else if (pendingTarget == tvPlayback) {
					playbackIndex = position;
				}
			}

		});
	}

	/**
	 * Switches to the domain-name layout: address and port rows visible, serial rows hidden, and
	 * the address label set to the domain label. In EDIT mode the address and port are cleared.
	 */
	protected void showDomainLayout() {

		tvDevType.setText(devTypes[TYPE_IP]);
		// 支持域名输入，若检测到输入域名
		etServerAddress.setVisibility(View.VISIBLE);
		etServerPort.setVisibility(View.VISIBLE);
		tvServerAddress.setVisibility(View.VISIBLE);
		tvServerPort.setVisibility(View.VISIBLE);
		tvServerAddressDiv.setVisibility(View.VISIBLE);
		tvServerPortDiv.setVisibility(View.VISIBLE);

		tvSerial.setVisibility(View.GONE);
		etSerial.setVisibility(View.GONE);
		tvSerialDiv.setVisibility(View.GONE);

		tvServerPort.setText(getString(R.string.dev_port));
		tvServerAddress.setText(getString(R.string.device_domain));

		if (mode == EditMode.EDIT) {
			etServerAddress.setText("");
			etServerPort.setText("");
		}

	}

	private void setChannelCount(int channels) {
		Logger.info("channels="+channels);
		setViewText(etChannel, "" + channels);
	}

	public void updateLayoutForType(int selectedType) {
		// The parameter, not the field, picks the layout. If the arguments carry "selectDev", that
		// device replaces device and prefills the visible fields: serial for type 0, address and
		// port for type 1.
		Bundle bundle = getArguments();
		// 当设备选择为序列号的时候
		if (selectedType == TYPE_SERIAL) {
			tvSerial.setVisibility(View.VISIBLE);
			etSerial.setVisibility(View.VISIBLE);
			tvSerialDiv.setVisibility(View.VISIBLE);
			disableAddressFields();

			etServerAddress.setVisibility(View.GONE);
			etServerPort.setVisibility(View.GONE);
			tvServerAddress.setVisibility(View.GONE);
			tvServerPort.setVisibility(View.GONE);
			tvServerAddressDiv.setVisibility(View.GONE);
			tvServerPortDiv.setVisibility(View.GONE);
			if (null!=bundle) {
				if (bundle.get("selectDev")!=null) {
					device = (Device) bundle.get("selectDev");
					etSerial.setText(device.getSerial());
					etUsername.setText(device.getUsername());
					etChannel.setText(String.valueOf(device.getChannels()));
					setChannelCount(device.getChannels());
				}
			}
		} else if (selectedType == TYPE_IP) {

			// 设备类型选择为IP地址
			if (isDomainAddress()) {
				showDomainLayout();
			} else {
				// 重置为IP显示状态，IP地址的输入不允许用域名的模式
				etServerAddress.setVisibility(View.VISIBLE);
				etServerPort.setVisibility(View.VISIBLE);
				tvServerAddress.setVisibility(View.VISIBLE);
				tvServerPort.setVisibility(View.VISIBLE);
				tvServerAddressDiv.setVisibility(View.VISIBLE);
				tvServerPortDiv.setVisibility(View.VISIBLE);
				tvSerial.setVisibility(View.GONE);
				etSerial.setVisibility(View.GONE);
				tvSerialDiv.setVisibility(View.GONE);

				tvServerPort.setText(getString(R.string.dev_port));
				tvServerAddress.setText(getString(R.string.dev_address));

				if (null!=bundle) {
					if (bundle.get("selectDev")!=null) {
						device = (Device) bundle.get("selectDev");
						etServerAddress.setText(device.getIpAddress());
						etServerPort.setText(String.valueOf(device.getPort()));
						etUsername.setText(device.getUsername());
						etChannel.setText(String.valueOf(device.getChannels()));
						setChannelCount(device.getChannels());
					}
				}
			}
		}
	}

	private boolean isDomainAddress() {
		if (device != null) {
			String[] addressSplit = device.address.split("\\.");
			Pattern pattern = Pattern.compile("[0-9]*");
			for (int i = 0; i < addressSplit.length; i++) {
				Matcher matcher = pattern.matcher(addressSplit[i]);
				if (!matcher.matches()) {
					return true;
				}
			}
		}
		return false;
	}

	private void setSelectedType(int linktype) {
		selectedType = linktype;
	}

	/**
	 * Applies a mode to the title icon, preview button and field states. Only READONLY disables
	 * fields and only MODIFY enables them, so EDIT keeps the states the fields already have; the
	 * type picker and channel field are never enabled here.
	 */
	public void setMode(EditMode mode) {
		this.mode = mode;
		switch (mode) {
		case EDIT:
			rightIcon.setImageResource(R.drawable.selector_devadd_save);
			toPreviewButton.setVisibility(View.GONE);
			break;
		case READONLY:
			rightIcon.setImageResource(R.drawable.selector_file_edit);
			toPreviewButton.setVisibility(View.VISIBLE);
			disableView(tvDevType);
			disableView(etDeviceName);
			disableView(etServerAddress);
			disableView(etServerPort);
			disableView(etSerial);
			disableView(etUsername);
			disableView(etPassword);
			disableView(etChannel);
			disableView(tvReal);
			disableView(tvPlayback);
			break;
		case MODIFY:
			setupTitleBar(rootView, getString(R.string.modify_dev), 18);
			toPreviewButton.setVisibility(View.GONE);
			rightIcon.setImageResource(R.drawable.selector_devadd_save);
			enableWithIcon(etDeviceName, R.drawable.deviceadd_btn_clear_n);
			// Only the fields of the current type are reopened, so a saved device cannot switch
			// between serial and address here.
			if (selectedType == TYPE_SERIAL) {
				enableWithIcon(etSerial, R.drawable.deviceadd_btn_clear_n);
			} else if (selectedType == TYPE_IP) {
				enableWithIcon(etServerAddress, R.drawable.deviceadd_btn_clear_n);
				enableWithIcon(etServerPort, R.drawable.deviceadd_btn_clear_n);
			}
			enableWithIcon(etUsername, R.drawable.deviceadd_btn_clear_n);
			enableWithIcon(etPassword, R.drawable.deviceadd_btn_clear_n);
			// 增加码流选择
			enableWithIcon(tvReal, R.drawable.icon_arrowlistright);
			enableWithIcon(tvPlayback, R.drawable.icon_arrowlistright);
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public void disableView(TextView textView) {
		textView.setEnabled(false);
		setRightDrawable(textView, null);
	}

	@SuppressWarnings("deprecation")
	public void enableWithIcon(TextView textView, int resId) {
		textView.setEnabled(true);

		if (textView == etSerial) {
			setRightDrawable(textView,
					loadDrawable(R.drawable.deviceadd_btn_code_n));
		} else {
			setRightDrawable(textView, loadDrawable(resId));
		}
	}

	/**
	 * Replaces only the right drawable (index 2) and keeps the left, top and bottom ones.
	 */
	public void setRightDrawable(TextView view, final Drawable drawable) {
		view.setCompoundDrawables(view.getCompoundDrawables()[0],
				view.getCompoundDrawables()[1], drawable,
				view.getCompoundDrawables()[3]);
	}
	
	@Override
	public void onClick(View v) {
		if (ClickUtils.isFastDoubleClick()) {
			return;
		}


		MessageHandler handler;


			switch (v.getId()) {
				case R.id.et_devtype:
					pendingTarget = tvDevType;
					showPickerDialog(getString(R.string.dev_type), devTypes,
							selectedType);
					break;

				// 增加码流选择监听
				case R.id.et_real:
					pendingTarget = tvReal;
					showPickerDialog(getString(R.string.real_preview_menu),
							realPreviewItems,realIndex);

					break;
				case R.id.et_playback:
					pendingTarget = tvPlayback;
					showPickerDialog(getString(R.string.playback_menu),
							playbackItems,playbackIndex);
					break;
				// 保存、修改设备信息
				case R.id.iv_right:
					// EDIT validates the fields for the type, then checks the channel count before
					// adding; READONLY only switches to MODIFY; MODIFY validates again and saves
					// through saveDevice.
					if (mode == EditMode.EDIT) {
						if (selectedType == TYPE_SERIAL) {
							if (isViewTextEmpty(etDeviceName)) {
								showToast(getString(R.string.input_device_name));
								return;
							} else if (isViewTextEmpty(etSerial)) {
								showToast(getString(R.string.input_serial));
								return;
							} else if (isViewTextEmpty(etUsername)) {
								showToast(getString(R.string.input_username));
								return;
							}
							// A new result handler per save; 0 is sent to it before the work
							// starts, and the later steps send 1 on success or -1 on failure.
							handler = new MessageHandler(new LoadingDialog(getActivity()));
							MessageUtil.sendResult(handler, 0);
							checkSerialChannels(handler);
						} else if (selectedType ==TYPE_IP) {
							if (isViewTextEmpty(etDeviceName)) {
								showToast(getString(R.string.input_device_name));
								return;
							} else if (isViewTextEmpty(etServerAddress)
									&& selectedType == TYPE_IP) {
								showToast(getString(R.string.input_service_address));
								return;
							} else if (isViewTextEmpty(etServerPort)) {
								showToast(getString(R.string.input_service_port));
								return;
							} else if (isViewTextEmpty(etUsername)) {
								showToast(getString(R.string.input_username));
								return;
							} else if (!(isIpAddress(getViewText(etServerAddress)) || isDomainName(getViewText(etServerAddress)))) {
								showToast(getString(R.string.IP_DNSS_address_error));
								return;
							}

							handler = new MessageHandler(new LoadingDialog(getActivity()));
							MessageUtil.sendResult(handler, 0);
							checkIpChannels(handler);
						}
					} else if (mode == EditMode.READONLY) {
						setMode(EditMode.MODIFY);
					} else if (mode == EditMode.MODIFY) {
						if (selectedType == TYPE_SERIAL) {

							if (isViewTextEmpty(etDeviceName)) {
								showToast(getString(R.string.input_device_name));
								return;
							} else if (isViewTextEmpty(etSerial)) {
								showToast(getString(R.string.input_serial));
								return;
							} else if (isViewTextEmpty(etUsername)) {
								showToast(getString(R.string.input_username));
								return;
							}
						} else if (selectedType == TYPE_IP) {
							if (isViewTextEmpty(etDeviceName)) {
								showToast(getString(R.string.input_device_name));
								return;
							} else if (isViewTextEmpty(etServerAddress)
									&& selectedType == TYPE_IP) {
								showToast(getString(R.string.input_service_address));
								return;
							} else if (isViewTextEmpty(etServerPort)) {
								showToast(getString(R.string.input_service_port));
								return;
							} else if (isViewTextEmpty(etUsername)) {
								showToast(getString(R.string.input_username));
								return;
							} else if (!(isIpAddress(getViewText(etServerAddress)) || isDomainName(getViewText(etServerAddress)))) {
								showToast(getString(R.string.IP_DNSS_address_error));
								return;
							}
						}
						handler = new MessageHandler(new LoadingDialog(getActivity()));
						MessageUtil.sendResult(handler, 0);
						saveDevice(handler);
					}
					break;

				case R.id.to_preview_devlist:
					// Preview only works for a saved device.
					if (device != null) {
						applyStreamAndPreview();
					}
					break;
				default:
					break;
			}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflates without a parent. initViews must run before initListeners, which attaches
		// listeners to the views it looks up and reads devTypes and the stream arrays.
		rootView = inflater.inflate(R.layout.fragment_adddev, null);
		setupTitleBar(rootView, getString(R.string.add_dev), 13);
			mainActivity = (MainActivity) getActivity();

		initViews();
		initListeners();
		registerScanReceiver();

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unregisterScanReceiver();
	}

	private void initListeners() {
        rightIcon.setOnClickListener(this);
		tvDevType.setOnClickListener(this);

		tvReal.setOnClickListener(this);
		tvPlayback.setOnClickListener(this);

		Bundle bundle = getArguments();
		if (null == bundle) {
			// Do nothing
		} else if (bundle.get("selectDev")!=null) {
			selectedType = TYPE_IP;
		}
		applySelection();
	}

	/**
	 * Writes the type name, unpacks selectedStreamAll into realIndex and playbackIndex (e.g. 3
	 * gives 1 and 1), fills both stream pickers and then lays out the type. Values outside 0 to 5
	 * keep the current indices.
	 */
	private void applySelection() {
		tvDevType.setText(devTypes[selectedType]);

		switch (selectedStreamAll) {
		case 0:
			realIndex = 0;
			playbackIndex = 0;
			break;
		case 1:
			realIndex = 0;
			playbackIndex = 1;
			break;
		case 2:
			realIndex = 1;
			playbackIndex = 0;
			break;
		case 3:
			realIndex = 1;
			playbackIndex = 1;
			break;
		case 4:
			realIndex = 2;
			playbackIndex = 0;
			break;
		case 5:
			realIndex = 2;
			playbackIndex = 1;
			break;
		}
		tvReal.setText(realPreviewItems[realIndex]);
		tvPlayback.setText(playbackItems[playbackIndex]);

		if (selectedType == TYPE_SERIAL)
			updateLayoutForType(TYPE_SERIAL);
		else if (selectedType == TYPE_IP){
			updateLayoutForType(TYPE_IP);
		}
	}

	/**
	 * Returns false without checking when the fragment has no arguments; otherwise a name already
	 * in DevManagerLeftFrg.deviceNames shows a toast and returns true.
	 */
	private boolean checkNameExists(String name) {
		Bundle bundle = getArguments();
		if (null == bundle) {
			return false;
		}
		if (DevManagerLeftFrg.deviceNames.contains(name)) {
			showToastResource(R.string.devicename_already_exist);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces every cached entry equal to oldName, keeping list positions.
	 */
	private void renameCachedName(String oldName, String newName) {
		for (int i = 0; i < DevManagerLeftFrg.deviceNames.size(); i++) {
			if (DevManagerLeftFrg.deviceNames.get(i).equals(oldName)) {
				DevManagerLeftFrg.deviceNames.set(i, newName);
			}
		}
	}

	/**
	 * The preview stream is the real-time half of streamAll, streamAll / 2: 0 and 1 give 0, 2 and
	 * 3 give 1, 4 and 5 give 2. Other values leave it unchanged.
	 */
	private void applyStreamAndPreview() {
		switch (device.getStreamAll()) {
			case 0:
				device.setPreviewStream(0);
				break;
			case 1:
				device.setPreviewStream(0);
				break;
			case 2:
				device.setPreviewStream(1);
				break;
			case 3:
				device.setPreviewStream(1);
				break;
			case 4:
				device.setPreviewStream(2);
				break;
			case 5:
				device.setPreviewStream(2);
				break;
		}
		openPreview(device);
	}

	@SuppressWarnings("unchecked")
	private void openPreview(Device dev) {
		if (mainActivity == null) {
			mainActivity = (MainActivity) getActivity();
		}
		ArrayList channels = new ArrayList<Device>();
		try {
			channels = DeviceManager.getInstance().getChildDevices(dev,
					null, null,
					new LoadingDialog());
		} catch (DataException e) {
			e.printStackTrace();
		}
		// 最多预览64个通道
		ArrayList limited = new ArrayList<Device>();
		// At most 64 channels are previewed; e.g. 100 channels keeps the first 64 and shows a
		// toast.
		if (channels.size() > 64) {
			for (int i = 0; i < 64; i++) {
				limited.add(channels.get(i));
			}
			Toast.makeText(getActivity(),
					getString(R.string.max_preview_channel_num),
					Toast.LENGTH_SHORT).show();
			channels = limited;
		}
		for (Device channel : (ArrayList<Device>) channels) {
			int linktype = dev.linktype;
			// Serial-linked channels get the serial, address-linked ones get address and port, and
			// both get the credentials.
			if (linktype == 0) {
				channel.setLinkType(linktype);
				channel.setSerial(dev.serial);
				channel.setUsername(dev.username);
				channel.setPwd(dev.pwd);
			} else if (linktype == 1) {
				channel.setLinkType(linktype);
				channel.setIpAddress(dev.address);
				channel.setPort(dev.port);
				channel.setUsername(dev.username);
				channel.setPwd(dev.pwd);
			}
			DeviceManager.getInstance().addDevice(channel);
		}
		PreviewFragment fragment = new PreviewFragment();
		// The preview fragment reads its channels from AppState, so these fields must be set
		// before it is shown.
		AppState.pendingDevices = channels;
		AppState.previewFromDeviceList = true;
		mainActivity.showPreviewFragment(fragment);
	}

	/**
	 * Copies the form into the device and sends it to DeviceManager.modifyDevice, with
	 * ChannelCountCallback continuing on success. originalName must be set by then, which holds
	 * once a device has been loaded or added. An all-space name returns before any result is sent;
	 * a bad port or a duplicate name sends -1.
	 */
	private void saveDevice(Handler handler) {
		int type = selectedType;
		String name = getViewText(etDeviceName);
		if (name.startsWith(" ") || name.endsWith(" ")) {
			name = name.trim();
			if (name.length() == 0) {
				showToast(getString(R.string.input_device_name));
				return;
			}
		}
		if (device == null) {
			device = new Device();
		}
		device.setDevicename(name);
		Logger.info("device.devicename=" + device.devicename);
		device.username = getViewText(etUsername);
		device.pwd = getViewText(etPassword);
		// 码流组合: 实时码流 x 回放码流
		if (realIndex == 0 && playbackIndex == 0) {
			device.streamAll = 0;
		} else if (realIndex == 0 && playbackIndex == 1) {
			device.streamAll = 1;
		} else if (realIndex == 1 && playbackIndex == 0) {
			device.streamAll = 2;
		} else if (realIndex == 1 && playbackIndex == 1) {
			device.streamAll = 3;
		} else if (realIndex == 2 && playbackIndex == 0) {
			device.streamAll = 4;
		} else if (realIndex == 2 && playbackIndex == 1) {
			device.streamAll = 5;
		}
		Logger.info("selectedReal=" + selectedStreamAll);
		if (type == TYPE_SERIAL) {
			device.serial = getViewText(etSerial);
		} else if (type == TYPE_IP) {
			device.address = getViewText(etServerAddress);
			try {
				device.port = Integer.parseInt(getViewText(etServerPort));
			} catch (Exception e) {
				e.printStackTrace();
				MessageUtil.sendResult(handler, -1);
				return;
			}
		}
		// The duplicate check runs only for a changed name, so keeping the name never collides
		// with its own cache entry.
		if (!originalName.equals(name) && checkNameExists(name)) {
			MessageUtil.sendResult(handler, -1);
			return;
		}
		PlayerClient client = AndroidApplication.getInstance().getPlayerClient();
		DeviceManager.getInstance().modifyDevice(device,
				new ChannelCountCallback(this, type, client, handler), type,
				getActivity());
	}

	/**
	 * Fetches the device list after a modify; onFinish is the failure path and reports -1, while
	 * onSuccess passes the list to applyModifiedDevice.
	 */
	private void refreshDeviceList(final Handler handler) {
		DeviceManager.getInstance().fetchDeviceList(getActivity(), false, new LoadingDialog() {
			@Override
			public void onFinish() {
				super.onFinish();
				showToast(getString(R.string.modify_fail));
				MessageUtil.sendResult(handler, -1);
				Logger.error("\u8bbe\u5907\u4fee\u6539\u83b7\u53d6\u66f4\u65b0\u540e\u7684\u8bbe\u5907\u5217\u8868\u5931\u8d25");
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				applyModifiedDevice((List<Device>) o, handler);
			}
		});
	}

	/**
	 * Fetches the device list after an add and takes the first entry named like the form as the
	 * device. Success is reported even when no entry matches.
	 */
	public void loadAddedDevice(final Handler handler) {
		DeviceManager.getInstance().fetchDeviceList(getActivity(), false, new LoadingDialog() {
			@Override
			public void onFinish() {
				super.onFinish();
				showToastResource(R.string.add_failed);
				MessageUtil.sendResult(handler, -1);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				List<Device> list = (List<Device>) o;
				String name = getViewText(etDeviceName);
				for (Device item : list) {
					if (item.getDevicename().equals(name)) {
						DeviceManager.getInstance().addDevice(item);
						device = item;
						break;
					}
				}
				showToastResource(R.string.add_succeed);
				// The static name cache gains the new name so later checkNameExists calls see it,
				// and originalName is set for later modifies.
				DevManagerLeftFrg.deviceNames.add(name);
				finishEditing();
				originalName = name;
				MessageUtil.sendResult(handler, 1);
			}
		});
	}

	/**
	 * Takes the first device whose name matches the form. A device with no channel list has no
	 * channels to update.
	 */
	private void applyModifiedDevice(List<Device> list, Handler handler) {
		String name = getViewText(etDeviceName);
		for (Device item : list) {
			if (item.getDevicename().equals(name)) {
				DeviceManager.getInstance().addDevice(item);
				device = item;
				break;
			}
		}
		// If no entry matched, device still holds the object saveDevice filled in, so the update
		// runs with it.
		if (device != null) {
			ArrayList<Device> child = device.getChild();
			if (child == null) {
				child = new ArrayList<Device>();
			}
			// 更新正在预览的通道
			ConcurrentHashMap playing = PreviewFragment.devices;
			Iterator iterator = playing.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Device playingDevice = (Device) playing.get(entry.getKey());
				for (int i = 0; i < child.size(); i++) {
					Device channel = child.get(i);
					if (channel.getDeviceId() != null
							&& playingDevice.getDeviceId() != null
							&& channel.getDeviceId().equals(playingDevice.getDeviceId())) {
						DeviceManager.getInstance().addDevice(channel);
						playing.put(entry.getKey(), channel);
						break;
					}
				}
			}
			// The same swap is applied to saved groups, then the stored copy, the cached name,
			// originalName and the title follow the new name.
			updateCachedGroups(child);
			ActivityCleanup.getInstance(getActivity()).update(device);
			renameCachedName(originalName, device.getDevicename());
			originalName = device.getDevicename();
			setMode(EditMode.READONLY);
			listener.setListEnabled(false);
			titleText.setText(originalName);
			MessageUtil.sendResult(handler, 1);
			showToast(getString(R.string.modify_success));
		}
	}

	@SuppressWarnings("unchecked")
	private void updateCachedGroups(ArrayList<Device> channels) {
		groupNames = new ArrayList<String>();
		Object names = AppSettings.getInstance(getActivity()).readObject(
				AppSettings.getInstance(getActivity()).getGroupListKey());
		if (names != null) {
			groupNames = (ArrayList<String>) names;
		}
		// 更新各分组中保存的通道
		for (int i = 0; i < groupNames.size(); i++) {
			ConcurrentHashMap map = new ConcurrentHashMap();
			Object stored = AppSettings.getInstance(getActivity()).readObject(
					AppSettings.getInstance(getActivity()).getGroupKey(groupNames.get(i)));
			if (stored != null) {
				map = (ConcurrentHashMap) stored;
			}
			for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
				Device groupDevice = (Device) map.get(entry.getKey());
				for (int j = 0; j < channels.size(); j++) {
					Device channel = channels.get(j);
					if (channel.getDeviceId() != null
							&& groupDevice.getDeviceId() != null
							&& channel.getDeviceId().equals(groupDevice.getDeviceId())) {
						DeviceManager.getInstance().addDevice(channel);
						map.put(entry.getKey(), channel);
						break;
					}
				}
			}
			AppSettings.getInstance(getActivity()).saveGroup(
					AppSettings.getInstance(getActivity()).serialize(map),
					groupNames.get(i));
		}
	}

	/**
	 * Builds the new device from the form and adds it through DeviceManager; success continues in
	 * loadAddedDevice and failure sends -1. msg.obj is the result handler created in onClick.
	 */
	private void addDeviceWithChannels(Message msg, int type) {
		int channelNum = msg.arg1;
		final Handler handler = (Handler) msg.obj;
		String name = getTrimmedName();
		String username = getViewText(etUsername);
		String password = getViewText(etPassword);
		String channels = getViewText(etChannel);
		// A positive queried count wins over the channel field, e.g. a query of 16 puts 16 in the
		// field; otherwise the field's text is used and must parse as an integer.
		if (channelNum > 0) {
			channels = String.valueOf(channelNum);
		}
		int streamAll;
		if (realIndex == 0 && playbackIndex == 0) {
			streamAll = 0;
		} else if (realIndex == 0 && playbackIndex == 1) {
			streamAll = 1;
		} else if (realIndex == 1 && playbackIndex == 0) {
			streamAll = 2;
		} else if (realIndex == 1 && playbackIndex == 1) {
			streamAll = 3;
		} else if (realIndex == 2 && playbackIndex == 0) {
			streamAll = 4;
		} else if (realIndex == 2 && playbackIndex == 1) {
			streamAll = 5;
		} else {
			streamAll = 0;
		}
		etChannel.setText(channels);
		Device newDevice;
		if (type == TYPE_SERIAL) {
			String serial = getViewText(etSerial);
			newDevice = new Device(false, null, name, serial,
					Integer.parseInt(channels), username, password, streamAll);
		} else {
			String address = getViewText(etServerAddress);
			String port = getViewText(etServerPort);
			int portNum;
			try {
				portNum = Integer.parseInt(port);
			} catch (Exception e) {
				e.printStackTrace();
				// A port that does not parse returns here without sending a result to the handler.
				return;
			}
			newDevice = new Device(false, null, name, address, portNum, 1009,
					Integer.parseInt(channels), username, password, streamAll);
		}
		DeviceManager.getInstance().addDevice(newDevice, new LoadingDialog(getActivity()) {
			@Override
			public void onFinish() {
				super.onFinish();
				showToastResource(R.string.add_failed);
				MessageUtil.sendResult(handler, -1);
			}

			@Override
			public void onSuccess(Object o) {
				super.onSuccess(o);
				// A non-null result from the add becomes the device until loadAddedDevice looks it
				// up again by name.
				if (o != null) {
					device = (Device) o;
				}
				loadAddedDevice(handler);
			}
		}, getActivity(), type);
	}

	/**
	 * A duplicate name sends -1 and stops. The blocking device query runs on the executor, and its
	 * result is posted back through messageHandler as message 2.
	 */
	private void checkIpChannels(final Handler handler) {
		if (checkNameExists(getTrimmedName())) {
			MessageUtil.sendResult(handler, -1);
			return;
		}
		final PlayerClient client = AndroidApplication.getInstance().getPlayerClient();
		ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// The form fields are read on the worker thread when it runs, and the port text
				// must parse as an integer.
				int channelNum = client.CameraGetDevChNum(1009,
						getViewText(etServerAddress),
						Integer.parseInt(getViewText(etServerPort)),
						getViewText(etUsername), getViewText(etPassword));
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = channelNum;
				msg.obj = handler;
				messageHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Same as checkIpChannels for a serial-number device, posting the count as message 1.
	 */
	private void checkSerialChannels(final Handler handler) {
		if (checkNameExists(getTrimmedName())) {
			MessageUtil.sendResult(handler, -1);
			return;
		}
		final PlayerClient client = AndroidApplication.getInstance().getPlayerClient();
		ExecutorManager.getInstance().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				int channelNum = client.CameraGetDevChNum(getViewText(etSerial),
						getViewText(etUsername), getViewText(etPassword));
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = channelNum;
				msg.obj = handler;
				messageHandler.sendMessage(msg);
			}
		});
	}

	private boolean isIpAddress(String address) {
		return Pattern.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])((\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])){3}|(\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])){5})$")
				.matcher(address).matches();
	}

	/**
	 * Needs 3 to 255 characters in all and at least two dot-separated labels, each starting with a
	 * letter or digit and followed by up to 126 letters, digits or hyphens: cam.local passes,
	 * localhost fails.
	 */
	private boolean isDomainName(String address) {
		return Pattern.compile("^(?=^.{3,255}$)[a-zA-Z0-9][-a-zA-Z0-9]{0,126}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,126})+$")
				.matcher(address).matches();
	}

}
