/*
 * Base screen that reports each lifecycle step to the shared ActivityManager and wires the title
 * bar's back items to finish(). It also ties EventBus registration to the visible period: it
 * registers in onStart only when the subclass has a public @Subscribe method, and unregisters in
 * onStop. Subclasses keep this behaviour only if their overrides call the super methods.
 */
package com.torvalix.xlapp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.torvalix.xlapp.view.CustomNavBar;

import java.lang.reflect.Method;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Activity基类：onStart注册EventBus，onStop注销
 * <p/>
 * 只有声明了 @Subscribe 方法的子类才注册，否则EventBus会抛异常
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * All screens share this one manager, so they all feed the same list.
	 */
	private static ActivityManager sManager = ActivityManager.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sManager.onCreate(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// 标题栏左侧的返回按钮关闭界面，与AbstractActivity一致
		View view = findViewById(R.id.titleBar);
		if (view instanceof CustomNavBar) {
			View.OnClickListener back = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			};
			((CustomNavBar) view).setOnItemclickListner(CustomNavBar.ClickType_LEFT_TEXT, back);
			((CustomNavBar) view).setOnItemclickListner(CustomNavBar.ClickType_LEFT_IMAGE, back);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EventBus bus = EventBus.getDefault();
		// The isRegistered check prevents a second register call, which EventBus rejects with an
		// exception for a subscriber that is already registered.
		if (hasSubscriber() && !bus.isRegistered(this)) {
			bus.register(this);
		}
	}

	@Override
	protected void onStop() {
		EventBus bus = EventBus.getDefault();
		// Unregisters before super.onStop, so the stopped screen receives no events; the check
		// also covers subclasses that never registered.
		if (bus.isRegistered(this)) {
			bus.unregister(this);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sManager.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sManager.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sManager.onDestroy(this);
	}

	/**
	 * 是否有 @Subscribe 方法（EventBus只接受public的订阅方法）
	 */
	private boolean hasSubscriber() {
		// getMethods lists only public methods, inherited ones included, so a @Subscribe method
		// declared in a parent class also counts.
		for (Method m : getClass().getMethods()) {
			if (m.isAnnotationPresent(Subscribe.class)) {
				return true;
			}
		}
		return false;
	}
}
