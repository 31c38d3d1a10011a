/*
 * Builds the rows of a team member list, reusing row views through a holder kept in each view's
 * tag. Each row is either an open slot, marked by a header pic of "-1" or "-2", or a real member.
 * On an open slot, the avatar and the button both open the QR dialog activity for a result. On a
 * member row, the avatar opens the member info activity, and a kick button shown only to a leader
 * hands the model to ButtonCallBack. The leader flag is read when a row is bound, while the team
 * number and the callback are read when a row is tapped.
 */
package com.torvalix.xlapp.chart.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.chart.activities.MemberInfoActivity;
import com.torvalix.xlapp.chart.activities.TeamInfoActivity;
import com.torvalix.xlapp.chart.activities.TeamQRDialogActivity;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.utils.AppConstant;
import com.torvalix.xlapp.utils.ImageUtils;

public class MemberInfoListAdapter extends CommonListAdapter<MemberInfoModel> {

    /**
     * Only rows bound after setLeader pick up a new value, because the flag is read during
     * binding.
     */
    private boolean isLeader;
    /**
     * This is read inside showQr at click time, so setTeamNo also affects rows that are already on
     * screen.
     */
    private String teamNo;
    /**
     * This may be null, and a kick tap is then ignored; it is read at click time.
     */
    private ButtonCallBack callback;

    /**
     * Holds the child views of one row and is stored as the row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    public class MemberInfoListHolder {
        public ImageView memberheaderpic;
        // 昵称
        public TextView nickname;
        public TextView info;
        public TextView btn_kick;
        public TextView txtIsTM;
        public ProgressBar progressBar1;
    }

    /**
     * This has to be an Activity because showQr calls startActivityForResult on it.
     */
    private Activity context;

    public MemberInfoListAdapter(Activity context, String teamNo, boolean isLeader, ButtonCallBack callback) {
        super();
        this.context = context;
        this.isLeader = isLeader;
        this.teamNo = teamNo;
        this.callback = callback;
    }

    public void setTeamNo(String teamNo) {
        this.teamNo = teamNo;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }


    public void setCallback(ButtonCallBack callback) {
        this.callback = callback;
    }

    @Override
    public View bingDataToListView(final MemberInfoModel itemData, View convertView) {
        try {
            MemberInfoListHolder holder;
            // Only a newly inflated row sets the holder tag, and a recycled row relies on that tag
            // being present.
            if (convertView == null) {
                holder = new MemberInfoListHolder();
                convertView = View.inflate(context,
                        R.layout.item_teaminfo_members, null);
                holder.memberheaderpic = (ImageView) convertView
                        .findViewById(R.id.memberheaderpic);
                holder.nickname = (TextView) convertView
                        .findViewById(R.id.nickname);
                holder.info = (TextView) convertView
                        .findViewById(R.id.info);
                holder.btn_kick = (TextView) convertView
                        .findViewById(R.id.btn_kick);
                holder.txtIsTM = (TextView) convertView
                        .findViewById(R.id.txtIsTM);
                holder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);
                convertView.setTag(holder);
            } else {
                holder = (MemberInfoListHolder) convertView.getTag();
            }
            // With a null item the row keeps the text and listeners from its previous binding.
            if (itemData != null) {
                // Recycled rows may still show the spinner from a "-2" slot, so it is hidden
                // before any branch runs.
                holder.progressBar1.setVisibility(View.GONE);
                // The value "-1" shows btn_state_wait, while "-2" shows btn_state_waiting plus the
                // spinner. Both cases use the default avatar and show an add button that opens the
                // QR dialog.
                if (itemData.getHeaderPic().equals("-1") || itemData.getHeaderPic().equals("-2")) {
                    if (itemData.getHeaderPic().equals("-1")) {
                        holder.nickname.setText(R.string.btn_state_wait);
                    } else {
                        holder.nickname.setText(R.string.btn_state_waiting);
                        holder.progressBar1.setVisibility(View.VISIBLE);
                    }
                    holder.memberheaderpic.setImageResource(R.drawable.touxiang_defoult);
                    holder.memberheaderpic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showQr(itemData);
                        }
                    });
                    // The button is enabled explicitly because a member row may have disabled it
                    // for a null member number.
                    holder.btn_kick.setVisibility(View.VISIBLE);
                    holder.btn_kick.setEnabled(true);
                    holder.txtIsTM.setVisibility(View.GONE);
                    holder.btn_kick.setText(R.string.btn_add);
                    holder.btn_kick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showQr(itemData);
                        }
                    });
                } else {
                    holder.nickname.setText(itemData.getNickname());
                    ImageUtils.getInstance(context).displayMemberHeaderPic(
                            holder.memberheaderpic, itemData.getMemberLogoFullName());
                    holder.memberheaderpic
                            .setOnClickListener(new OnViewMemberInfoMsgListener(
                                    itemData.getUid()));
                    if (isLeader) {
                        holder.btn_kick.setVisibility(View.VISIBLE);
                        holder.btn_kick.setText(R.string.btn_kick);
                        holder.btn_kick.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (callback != null)
                                    callback.kickBtnClick(itemData);
                            }
                        });
                        // A null member number disables the kick button while it stays visible.
                        holder.btn_kick.setEnabled(itemData.getMemberNo() != null);
                        // If the leader number as text equals the member number (for example 12
                        // becomes "12"), or the member number is empty, the row hides kick and
                        // shows the leader label. This means the leader cannot kick their own row.
                        if ((AppConstant.getLeaderNo() + "").equals(itemData.getMemberNo()) || "".equals(itemData.getMemberNo())) {
                            holder.btn_kick.setVisibility(View.GONE);
                            //显示领队
                            holder.txtIsTM.setVisibility(View.VISIBLE);
                        } else {
                            holder.btn_kick.setVisibility(View.VISIBLE);
                            holder.txtIsTM.setVisibility(View.GONE);
                        }
                    } else {
                        // Non-leaders never get a kick button, and only the row matching the
                        // leader number shows the label.
                        holder.btn_kick.setVisibility(View.GONE);
                        if ((AppConstant.getLeaderNo() + "").equals(itemData.getMemberNo()))
                            holder.txtIsTM.setVisibility(View.VISIBLE);
                        else
                            holder.txtIsTM.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during binding is logged, and the row is returned in whatever state it
            // had reached.
            Logger.e("聊天界面列表数据出现异常.", e);
        }
        return convertView;
    }

    /**
     * The result arrives in the hosting activity's onActivityResult under
     * TeamInfoActivity.INTENT_QR_REQUEST, together with the current team number and this slot's
     * member number.
     */
    private void showQr(final MemberInfoModel itemData) {
        Intent i = new Intent();
        i.setClass(context, TeamQRDialogActivity.class);
        i.putExtra("teamNo", teamNo);
        i.putExtra("memberNo", itemData.getMemberNo());
        context.startActivityForResult(i, TeamInfoActivity.INTENT_QR_REQUEST);
    }

    /**
     * 观看与聊天者用户信息
     */
    public class OnViewMemberInfoMsgListener implements View.OnClickListener {


        /**
         * The uid is captured when the row is bound, so each listener opens the member it was
         * created for.
         */
        private String uid;

        private OnViewMemberInfoMsgListener(String uid) {
            this.uid = uid;
        }

        @Override
        public void onClick(View v) {
            try {
                Intent intent = new Intent();
                intent.setClass(context, MemberInfoActivity.class);
                intent.putExtra("uid", uid);
                context.startActivity(intent);
            } catch (Exception e) {
                Logger.e("查看聊天的定位信息时,出现异常.", e);
            }
        }
    }

    /**
     * Implemented by the adapter's owner; it receives the model of the row whose kick button was
     * tapped.
     */
    public interface ButtonCallBack {
        void kickBtnClick(MemberInfoModel memberInfo);
    }
}
