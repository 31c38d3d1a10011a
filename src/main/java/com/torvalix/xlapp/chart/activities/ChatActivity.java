/*
 * Abstract base for a chat screen. It builds the message list, the emoji input box, the emoji
 * popup and the send and location buttons, while subclasses supply the chat type, the actual
 * sending and the loading of history. onMyCreate opens the member and chat database helpers, looks
 * up the current user's member number and wires the popup and buttons. It then calls initUI,
 * creates the MessageAdapter and finally calls loadChatData. A single popup is shared by all the
 * listeners; its dismiss listener restores the smiley icon that the emoji button swaps for a
 * keyboard icon.
 */
package com.torvalix.xlapp.chart.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.exception.DbException;
import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.adapters.MessageAdapter;
import com.torvalix.xlapp.chart.db.ChatDBHelper;
import com.torvalix.xlapp.chart.db.MemberInfoDBHelper;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.common.activities.AbstractActivity;
import com.torvalix.xlapp.service.GpsService;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.ByteUtil;
import com.torvalix.xlapp.view.CustomNavBar;
import com.umeng.analytics.MobclickAgent;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * 聊天界面
 */
public abstract class ChatActivity extends AbstractActivity{
	/**
	 * 位置信息
	 */
	public static final int	RESULT_CODE_LOCATION = 1;
	/**
	 * The request code and the result code are both 1, and onActivityResult requires both to match
	 * before it sends a location.
	 */
	public static final int	REQUEST_CODE_LOCATION = 1;

	private ListView chatList;
    /**
     * Stays null when no team-to-member row exists for the current user id.
     */
    private String currentMemberNo;
	private CustomNavBar titleBar;
    private ImageView rightImageView; // 标题栏的右边图标.
	private ChatDBHelper chatDbHelper; // db
    private MemberInfoDBHelper memberInfoDbHelper;
	private MessageAdapter chatAdapter; // 聊天列表数据适配器
	private View rootView; // 根视图
	
	/**
	 * emoji相关属性
	 */
	private ImageView emojiButton; // 表情按钮.
	private ImageView locationButton; // 定位按钮.
	private TextView msgSendButton; // 发送按钮
	private EmojiconEditText emojiconEditText; // emoji文字输入框
	
    @Override
    public void onMyCreate(Bundle savedInstanceState) {
    	// All setup shares one try block, so an exception at any step is only logged and every
    	// later step is skipped, including loadChatData.
    	try {
    		// 初始化参数
    		setContentView(R.layout.activity_chat);
    		memberInfoDbHelper = new MemberInfoDBHelper(getApplicationContext());
    		chatDbHelper = new ChatDBHelper(getApplicationContext());
    		TeamToMemberModel ttmm = memberInfoDbHelper.getTeamToMemberByUid(AppConstant.getCurrentUserId());
    		if(null != ttmm) currentMemberNo = ttmm.getMemberNo();
    		
    		// 构造UI.
    		titleBar = (CustomNavBar) findViewById(R.id.titleBar);

    		rightImageView = titleBar.getImageView(CustomNavBar.ClickType_RIGHT_IMAGE);
            
            rootView = findViewById(R.id.root_view);
    		emojiButton = (ImageView) findViewById(R.id.btn_emoji);
    		locationButton = (ImageView) findViewById(R.id.btn_location);
    		emojiconEditText = (EmojiconEditText) findViewById(R.id.edit_emojicon_text);
    		msgSendButton = (TextView) findViewById(R.id.btn_chat_send);
    		final EmojiconsPopup popup = new EmojiconsPopup(rootView, this);
    		
    		// Will automatically set size according to the soft keyboard size
			popup.setSizeForSoftKeyboard();
			
			// Set on dismiss listener
			popup.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					try {
						changeEmojiKeyboardIcon(emojiButton, R.drawable.icon_smiley);
					} catch (Exception e) {
						Logger.e("取消Emojicon时出现异常.", e);
					}
				}
			});
    		
			// A subclass's initUI runs before chatList and chatAdapter are assigned, so
			// getChatList and getChatAdapter still return null inside it.
			initUI(); // 初始化UI.
			
    		// 膨胀UI.
    		chatList = (ListView) findViewById(R.id.chat_list);
    		chatAdapter = new MessageAdapter(this);
    		// The adapter gets the chat type from the subclass before any data is loaded.
    		chatAdapter.setChatType(getChatType());
    		chatList.setAdapter(chatAdapter);
    		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// 是否显示了emoji, 则进行隐藏处理
					if (popup.isShowing()) popup.dismiss();
					
					// 是否显示了键盘, 则进行隐藏处理
					InputMethodManager mInputMethodManager = (InputMethodManager) ChatActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);   
					// Hiding the keyboard needs some view to hold focus, so it is skipped when
					// none does.
					if(mInputMethodManager.isActive() && ChatActivity.this.getCurrentFocus() != null)
						mInputMethodManager.hideSoftInputFromWindow(ChatActivity.this.getCurrentFocus().getWindowToken() ,0);      
				}
			});
    		
            // EmoijView Parent
    		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
				
				@Override
				public void onKeyboardOpen(int keyBoardHeight) {

				}
				
				@Override
				public void onKeyboardClose() {
					// The popup is sized to the soft keyboard, so it is closed whenever the
					// keyboard closes.
					if(popup.isShowing())
						popup.dismiss();
				}
			});
    		
			// EmojiView Listener
    		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
 
				@Override
				public void onEmojiconClicked(Emojicon emojicon) {
					try {
						if (emojiconEditText == null || emojicon == null) {
							return;
						}

						int start = emojiconEditText.getSelectionStart();
						int end = emojiconEditText.getSelectionEnd();
						// With no cursor the emoji is appended. Otherwise it replaces the
						// selection, with the ends put in order, so a backward selection from 5 to
						// 2 replaces characters 2 to 5; a plain cursor, where start equals end,
						// just inserts.
						if (start < 0) {
							emojiconEditText.append(emojicon.getEmoji());
						} else {
							emojiconEditText.getText().replace(Math.min(start, end),Math.max(start, end),emojicon.getEmoji(), 0, emojicon.getEmoji().length());
						}
					} catch (Exception e) {
						Logger.e("点击Emoj并添加值文本输入框时,出现异常.", e);
					}
				}
			});
    		
    		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
				
				@Override
				public void onEmojiconBackspaceClicked(View v) {
					try {
						// Builds a single ACTION_DOWN event (action 0) with KEYCODE_DEL, so each
						// tap deletes in the field the way a hardware backspace key would.
						KeyEvent event = new KeyEvent(
								0, 0, 0, KeyEvent.KEYCODE_DEL, 
								0, 0, 0,0, KeyEvent.KEYCODE_ENDCALL);
						emojiconEditText.dispatchKeyEvent(event);
					} catch (Exception e) {
						Logger.e("点击Emoj返回按钮时,出现异常.", e);
					}
					
				}
			});
    		
    		// Emoj按钮和文本按钮切换事件
    		emojiButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(!popup.isShowing()){
							// If the keyboard is already up, the popup is shown over it at once.
							// Otherwise the box takes focus, the popup is set to show pending the
							// keyboard, and the keyboard is requested. In both cases the button
							// shows the keyboard icon until the popup is dismissed.
							if(popup.isKeyBoardOpen()){
								popup.showAtBottom();
								changeEmojiKeyboardIcon(emojiButton, R.drawable.icon_action_keyboard);
							}
							else{
								emojiconEditText.setFocusableInTouchMode(true);
				            	emojiconEditText.requestFocus();
								popup.showAtBottomPending();
								InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								inputMethodManager.showSoftInput(emojiconEditText, InputMethodManager.SHOW_IMPLICIT);
								changeEmojiKeyboardIcon(emojiButton, R.drawable.icon_action_keyboard);
							}
						}
						else{
							popup.dismiss();
						}
					} catch (Exception e) {
						Logger.e("切换文本按钮和Emoj按钮时,出现异常.", e);
					}
				}
			});
    		
    		// 文本Send事件
    		msgSendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// 非法文字提示
						String str = emojiconEditText.getText().toString();
						// The limit counts bytes from ByteUtil.getBytes, not characters. Text over
						// 22 bytes is refused with a toast and left in the box, while accepted
						// text is cleared from the box before sendTextMsg receives it.
						int strlen = ByteUtil.getBytes(str).length;
						Logger.d(str+":"+strlen);
						if(strlen > 22){
							showToastMsg(getString(R.string.chart_activity_tips));
							return;
						}
						emojiconEditText.getText().clear();
						sendTextMsg(str);
						
						// Emoj Dismiss
						if(popup.isShowing())
							popup.dismiss();
					} catch (Exception e) {
						Logger.e("发送文本消息(群聊)时,出现异常.", e);
					}
				}
			});
    		
    		// 定位事件
    		locationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Sends only when both coordinates from GpsService are nonzero, passing an
						// empty address; otherwise a toast is shown and nothing is sent.
						if (GpsService.location.getLatitude() != 0 && GpsService.location.getLongitude() != 0) {
							sendLocationMsg("", GpsService.location.getLatitude(),GpsService.location.getLongitude());
						} else {
							showToastMsg(getString(R.string.chat_activity_0));
						}
					} catch (Exception e) {
						Logger.e("发送位置消息(群聊)时,出现异常.", e);
					}
				}
			});
    		
    		// Runs last, after the adapter is attached to the list, so subclasses can fill the
    		// adapter here.
    		loadChatData(); // 载入数据
		} catch (Exception e) {
			Logger.e("聊天界面初始化.", e);
		}
    }
    
    /**
     * The value is handed to MessageAdapter.setChatType before any data loads.
     */
    public abstract boolean getChatType();
    
    public abstract void sendLocationMsg(String addr, double lat, double lng);
    
    public abstract void sendTextMsg(String str);
    
    /**
     * Called once at the end of onMyCreate; a DbException it throws is caught and logged there.
     */
    public abstract void loadChatData() throws DbException;
    
    public abstract void initUI();
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A matching result sends a fixed place label and fixed coordinates through
		// sendLocationMsg; other results are not passed on to super.
		if (REQUEST_CODE_LOCATION == requestCode && RESULT_CODE_LOCATION == resultCode) {
	    	sendLocationMsg("示例家园",136.1345,36.1345);
		}
	}
    
    /**  ------------ 工具方法 ------------ **/
    
    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
		iconToBeChanged.setImageResource(drawableResourceId);
	}
    
    /**  ------------ Getter/Setter ------------ **/

	public ListView getChatList() {
		return chatList;
	}

	public void setChatList(ListView chatList) {
		this.chatList = chatList;
	}

	public String getCurrentMemberNo() {
		return currentMemberNo;
	}

	public void setCurrentMemberNo(String currentMemberNo) {
		this.currentMemberNo = currentMemberNo;
	}

	public CustomNavBar getTitleBar() {
		return titleBar;
	}

	public ChatDBHelper getChatDbHelper() {
		return chatDbHelper;
	}

	public void setChatDbHelper(ChatDBHelper chatDbHelper) {
		this.chatDbHelper = chatDbHelper;
	}

	public MemberInfoDBHelper getMemberInfoDbHelper() {
		return memberInfoDbHelper;
	}

	public void setMemberInfoDbHelper(MemberInfoDBHelper memberInfoDbHelper) {
		this.memberInfoDbHelper = memberInfoDbHelper;
	}

	public MessageAdapter getChatAdapter() {
		return chatAdapter;
	}

	public void setChatAdapter(MessageAdapter chatAdapter) {
		this.chatAdapter = chatAdapter;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired Umeng analytics calls track the session on this screen.
		MobclickAgent.onResume(this);
	}
 
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
