/*
 * Base fragment that gives each subclass a message response agent and a message request agent,
 * both set up in onCreateView before the view is built. Subclasses build their view in
 * onMyCreateView, where the getters already return the agents; before onCreateView runs, the
 * getters return null. The response agent comes from getIntance, while a new request agent is
 * constructed on every onCreateView call.
 */
package com.torvalix.xlapp.common.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvalix.xlapp.chart.services.MessageRequestAgent;
import com.torvalix.xlapp.chart.services.MessageResponseAgent;

public abstract class AbstractFragment extends Fragment {
    private MessageResponseAgent respMsgAgent;
    private MessageRequestAgent reqMsgAgent;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.respMsgAgent = MessageResponseAgent.getIntance(getActivity());
        this.reqMsgAgent = new MessageRequestAgent(getActivity());
        return onMyCreateView(inflater, container, savedInstanceState);
    }

    public abstract View onMyCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public MessageResponseAgent getRespMsgAgent() {
        return respMsgAgent;
    }

    public MessageRequestAgent getReqMsgAgent() {
        return reqMsgAgent;
    }

    /**
     * Empty hook that subclasses may override to react when a caller signals a resume.
     */
    public void onResumeCallBack() {
    }
}
