/*
 * Gives fragments a fixed setup order and a shared way to report failed requests. onAttach stores
 * the host activity as both context and activity. onCreateView builds the root view once, calling
 * initUI, fetchIntent, initView, registerListeners and initData in that order, and hands back the
 * same view on later calls. handlerReqFilter turns a request result into a toast and tells the
 * caller whether to stop.
 */
package com.torvalix.xlapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torvalix.xlapp.exception.NoConnectException;
import com.torvalix.xlapp.net.requrest.NetUtils;
import com.torvalix.xlapp.net.result.BaseResult;
import com.torvalix.xlapp.utils.StringUtils;

public abstract class BaseFragment extends Fragment {
	/**
	 * Set in onAttach and used by showToast, so it is null until the fragment is attached.
	 */
	public Context context;
	public View view;
	public Activity activity;

	@Override
	public void onAttach(Activity activity) {
		this.context = activity;
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view field outlives view re-creation, so the setup steps run only on the first call
		// for this instance.
		if (view == null) {
			view = initUI(inflater, container);
			fetchIntent();
			initView(view);
			registerListeners();
			initData();
		}
		// 缓存的rootView需要判断是否已经被加过parent,
		// 如果有parent需要从parent删除,否则会发生这个view已经有parent的错误
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}

		return view;
	}

	public View getRootView() {
		return view;
	}

	public abstract void fetchIntent();

	public abstract View initUI(android.view.LayoutInflater inflater, ViewGroup container);

	public abstract void initView(View view);

	public abstract void initData();

	public abstract void registerListeners();

	public void showToast(String string) {
		Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 处理请求结果
	 * 
	 * @param res
	 */
	public boolean handlerReqFilter(Object res) {
		boolean isInvalid = false;
		String resultMessage = "";
		if (res == null) {
			resultMessage = "请求异常,请重试！";
			isInvalid = true;
		} else if (res.getClass().equals(String.class)) {
			if ((String) res == NoConnectException.NO_CONNECTION_EXCEPTION_CODE) {
				resultMessage = "网络错误或者无法连接服务器，请检查网络设置";
			} else if ((String) res == NetUtils.TIME_OUT) {
				resultMessage = "连接超时";
			} else {
				resultMessage = (String) res;
			}
			isInvalid = true;
		} else if (!((BaseResult) res).getRetCode().equals("1")) {
			resultMessage = StringUtils.isBlank(((BaseResult) res).getRetDesc()) ? "请求异常，请重试" : ((BaseResult) res).getRetDesc();
			isInvalid = true;
		}
		if (isInvalid) {
			showToast(resultMessage);
			return true;
		}
		return false;
	}
}
