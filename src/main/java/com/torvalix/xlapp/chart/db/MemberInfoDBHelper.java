/*
 * Reads and writes local member records and their team links through the shared DbUtils. Each
 * member is keyed by a generated uid, and a team link row ties a uid to a teamNo and a memberNo
 * and carries the chat flags and a status. The logged-in user is the member whose isLoginUser
 * column is "1", and several lookups start from that member. Lookups by memberNo go through the
 * first team whose status is TEAM_STATUS_CREATED. Query failures reach the caller as DbException,
 * while empty string arguments short-circuit to false, null or an empty result.
 */
package com.torvalix.xlapp.chart.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.torvalix.xlapp.chart.models.MemberInfoModel;
import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.chart.models.TeamToMemberModel;
import com.torvalix.xlapp.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 成员表 数据帮助类.
 */
public class MemberInfoDBHelper extends AbstractDBHelper {
    /**
     * Taken from the singleton at construction, so it is null if that database failed to open.
     */
    private DbUtils dbUtils = null;

    public MemberInfoDBHelper(Context context) {
        super(context);
        dbUtils = DBHelper.getInstance(this.context).getDBUtils();
    }

    /**
     * Moves the login flag to the member with this mobile. If the member already flagged has this
     * mobile (compared case-insensitively), it returns true and changes nothing. Otherwise that
     * member's flag is cleared first, and the flag is then set on the first member found by exact
     * mobile. When no member has the mobile, the old flag is still cleared and the result is
     * false, which leaves nobody logged in.
     */
    public boolean setCurrentLoginUser(String mobile) throws DbException {
        boolean result = false;
        if (!StringUtils.isEmpty(mobile)) {
            MemberInfoModel loginedUser = dbUtils.findFirst(Selector.from(MemberInfoModel.class)
                    .where("isLoginUser", "=", "1"));
            if (loginedUser != null) {
                if (mobile.equalsIgnoreCase(loginedUser.getMobile())) {
                    return true;
                } else {
                    loginedUser.setLoginUser("0");
                    dbUtils.update(loginedUser, "isLoginUser");
                }
            }
            MemberInfoModel model = dbUtils.findFirst(Selector.from(MemberInfoModel.class)
                    .where("mobile", "=", mobile));
            if (model != null) {
                model.setLoginUser("1");
                dbUtils.update(model, "isLoginUser");
                result = true;
            }
        }
        return result;
    }

    /**
     * True when at least one member row has exactly this mobile.
     */
    public boolean isExistInMembers(String mobile) throws DbException {
        boolean result = false;
        if (!StringUtils.isEmpty(mobile)) {
            MemberInfoModel model = dbUtils.findFirst(Selector.from(MemberInfoModel.class)
                    .where("mobile", "=", mobile));
            if (model != null) {
                result = true;
            }
        }
        return result;
    }

    public MemberInfoModel getMemberInfoByMobile(String mobile) throws DbException {
        return StringUtils.isEmpty(mobile) ? null
                : dbUtils.findFirst(Selector.from(MemberInfoModel.class).where("mobile", "=", mobile));
    }

    /**
     * Returns "" rather than null when no member is flagged as logged in.
     */
    public String getCurrentUserId() throws DbException {
        MemberInfoModel curLoginUser = dbUtils.findFirst(Selector.from(MemberInfoModel.class)
                .where("isLoginUser", "=", "1"));
        return curLoginUser == null ? "" : curLoginUser.getUid();
    }

    /**
     * Uses the logged-in member's first team link that has a non-empty memberNo. The result is ""
     * if nobody is logged in or no such link exists.
     */
    public String getCurrentMemberNo() throws DbException {
        String result;
        MemberInfoModel curLoginUser = dbUtils.findFirst(Selector.from(MemberInfoModel.class)
                .where("isLoginUser", "=", "1"));
        if (curLoginUser == null) {
            result = "";
        } else {
            TeamToMemberModel ttm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                    .where("fk_uid", "=", curLoginUser.getUid())
                    .and("memberNo", "<>", ""));
            result = ttm == null ? "" : StringUtils.isEmpty(ttm.getMemberNo()) ? "" : ttm.getMemberNo();
        }
        return result;
    }

    /**
     * Returns -1 when nobody is logged in and 0 when the logged-in member has no team link, so
     * callers can tell these two cases apart from a stored status.
     */
    public int getCurrentMemberStatus() throws DbException {
        int result;
        MemberInfoModel curLoginUser = dbUtils.findFirst(Selector.from(MemberInfoModel.class)
                .where("isLoginUser", "=", "1"));
        if (curLoginUser == null) {
            result = -1;
        } else {
            TeamToMemberModel ttm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                    .where("fk_uid", "=", curLoginUser.getUid()));
            result = ttm == null ? 0 : ttm.getMemberStatus();
        }
        return result;
    }

    public MemberInfoModel getMemberInfoByUid(String uid) throws DbException {
        MemberInfoModel model;
        if (StringUtils.isEmpty(uid)) {
            model = null;
        } else {
            model = dbUtils.findFirst(Selector.from(MemberInfoModel.class).where("uid", "=", uid));
            if (model == null) {
                model = null;
            }
        }
        return model;
    }

    /**
     * Returns the first link found for the uid, whichever team it belongs to.
     */
    public TeamToMemberModel getTeamToMemberByUid(String uid) throws DbException {
        TeamToMemberModel model;
        if (StringUtils.isEmpty(uid)) {
            model = null;
        } else {
            model = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                    .where("fk_uid", "=", uid));
            if (model == null) {
                model = null;
            }
        }
        return model;
    }

    /**
     * Resolves a memberNo to a uid only within the first team in created status. A memberNo that
     * exists only in another team gives null.
     */
    public String getUidOfMemberByMemberNo(String memberNo) throws DbException {
        String result = null;
        if (!StringUtils.isEmpty(memberNo)) {
            TeamInfoModel model = dbUtils.findFirst(Selector.from(TeamInfoModel.class)
                    .where(TeamInfoModel.TEAMSTATUS, "=", TeamInfoModel.TEAM_STATUS_CREATED));
            if (model != null) {
                String teamNo = model.getTeamNo();
                TeamToMemberModel ttm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                        .where("fk_teamNo", "=", teamNo).and("memberNo", "=", memberNo));
                if (ttm != null) {
                    result = ttm.getUid();
                }
            }
        }

        return result;
    }

    /**
     * Saves a new member under a random UUID uid and returns that uid, or "" if saveBindingId
     * reports failure. This method does not touch the login flag; setCurrentLoginUser handles
     * that.
     */
    public String createMember(String nickname, String memerHeaderPic, String gender, String age,
                               String city, String area, String mobile,
                               String sosMobile) throws DbException {
        MemberInfoModel model = new MemberInfoModel();
        String uid = UUID.randomUUID().toString();
        model.setUid(uid);
        model.setNickname(nickname);
        model.setHeaderPic(memerHeaderPic);
        model.setGender(gender);
        model.setAge(age);
        model.setCity(city);
        model.setArea(area);
        model.setMobile(mobile);
        model.setSosMobile(sosMobile);
        boolean saved = dbUtils.saveBindingId(model);
        if (!saved) {
            uid = "";
        }
        return uid;
    }

    /**
     * Writes only the columns whose values are non-empty, so blank fields keep their stored
     * values, but nickname is always written, even when it is empty or null. For example, a model
     * with uid, city and nickname set updates just city and nickname. Without a uid it returns
     * false and does not touch the database.
     */
    public boolean updateMember(MemberInfoModel model) throws DbException {
        boolean result = false;
        if (model != null && !StringUtils.isEmpty(model.getUid())) {
            List<String> updateColumns = new ArrayList<>();
            if (!StringUtils.isEmpty(model.getAge())) {
                updateColumns.add("age");
            }
            if (!StringUtils.isEmpty(model.getArea())) {
                updateColumns.add("area");
            }
            if (!StringUtils.isEmpty(model.getCity())) {
                updateColumns.add("city");
            }
            if (!StringUtils.isEmpty(model.getGender())) {
                updateColumns.add("gender");
            }
            if (!StringUtils.isEmpty(model.getHeaderPic())) {
                updateColumns.add("headerpic");
            }
            if (!StringUtils.isEmpty(model.getMobile())) {
                updateColumns.add("mobile");
            }
            if (!StringUtils.isEmpty(model.getSosMobile())) {
                updateColumns.add("sosMobile");
            }
            updateColumns.add("nickname");
            dbUtils.update(model, updateColumns.toArray(new String[0]));
            result = true;
        }

        return result;
    }

    /**
     * Finds the link by memberNo within teamNo and overwrites its two chat flags and its status.
     * Returns false when either key is empty or no link matches.
     */
    public boolean updateMemberStatus(String teamNo, String memberNo, boolean isGroupChat,
                                      boolean isSingleChat, int memberStatus) throws DbException {
        boolean result = false;
        if (!StringUtils.isEmpty(memberNo) && !StringUtils.isEmpty(teamNo)) {
            TeamToMemberModel ttmm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                    .where("memberNo", "=", memberNo).and("fk_teamNo", "=", teamNo));
            if (ttmm != null) {
                ttmm.setGroupChat(isGroupChat);
                ttmm.setSingleChat(isSingleChat);
                ttmm.setMemberStatus(memberStatus);
                dbUtils.update(ttmm, "isGroupChat", "isSingleChat", "memberStatus");
                result = true;
            }
        }

        return result;
    }

    /**
     * Deletes every member except the one with this uid, then deletes the team links of the
     * deleted members. teamNo is only checked for emptiness and does not narrow either delete.
     * Returns true whenever both arguments are non-empty, even if nothing was removed.
     */
    public boolean deleteNotContainUIDAllMemberInfo(String teamNo, String uid) throws DbException {
        boolean result = false;
        if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(teamNo)) {
            List<MemberInfoModel> mims = dbUtils.findAll(Selector.from(MemberInfoModel.class));
            if (mims != null) {
                List<MemberInfoModel> ms = new ArrayList<>();
                List<String> uids = new ArrayList<>();
                for (MemberInfoModel memberInfoModel : mims) {
                    String muid = memberInfoModel.getUid();
                    if (!uid.equals(muid)) {
                        uids.add(muid);
                        ms.add(memberInfoModel);
                    }
                }
                // The IN query is built only when at least one uid was collected, so it never
                // receives an empty list.
                if (ms.size() > 0) {
                    dbUtils.deleteAll(ms);
                    // 删除ttmm
                    List<TeamToMemberModel> ttmms = dbUtils.findAll(Selector.from(TeamToMemberModel.class)
                            .where("fk_uid", "IN", uids.toArray(new String[0])));
                    if (ttmms != null) {
                        dbUtils.deleteAll(ttmms);
                    }
                }
            }
            result = true;
        }

        return result;
    }

    /**
     * Removes only this team's link rows and leaves the member rows in place. Returns false when
     * teamNo is empty or findAll returns null.
     */
    public boolean deleteAllMemberToTeam(String teamNo) throws DbException {
        boolean result = false;
        if (!StringUtils.isEmpty(teamNo)) {
            List<TeamToMemberModel> ttmms = dbUtils.findAll(Selector.from(TeamToMemberModel.class)
                    .where("fk_teamNo", "=", teamNo));
            if (ttmms != null) {
                dbUtils.deleteAll(ttmms);
                result = true;
            }
        }
        return result;
    }

    /**
     * Deletes the team link first and then the member row that the link's uid points to.
     */
    public boolean deleteMemberInfoByMemberNo(String teamNo, String memberNo) throws DbException {
        boolean result = false;
        if (!StringUtils.isEmpty(memberNo) && !StringUtils.isEmpty(teamNo)) {
            TeamToMemberModel ttmm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                    .where("memberNo", "=", memberNo).and("fk_teamNo", "=", teamNo));
            if (ttmm != null) {
                String uid = ttmm.getUid();
                MemberInfoModel mim = dbUtils.findFirst(Selector.from(MemberInfoModel.class)
                        .where("uid", "=", uid));
                dbUtils.delete(ttmm);
                dbUtils.delete(mim);
                result = true;
            }
        }

        return result;
    }

    /**
     * Unlike deleteMemberInfoByMemberNo, this keeps the member row and removes only its link to
     * this team.
     */
    public boolean deleteTeamToMemberByUid(String teamNo, String uid) throws DbException {
        boolean result = false;
        if (!StringUtils.isEmpty(uid) && !StringUtils.isEmpty(teamNo)) {
            TeamToMemberModel ttmm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                    .where("fk_uid", "=", uid).and("fk_teamNo", "=", teamNo));
            if (ttmm != null) {
                dbUtils.delete(ttmm);
                result = true;
            }
        }

        return result;
    }

    /**
     * Uses the same created-team lookup as getUidOfMemberByMemberNo, then runs a third query for
     * the member row by uid. The result is null if any step finds nothing.
     */
    public MemberInfoModel getMemberByMemberNo(String memberNo) throws DbException {
        MemberInfoModel model = null;
        if (!StringUtils.isEmpty(memberNo)) {
            TeamInfoModel teamInfo = dbUtils.findFirst(Selector.from(TeamInfoModel.class)
                    .where(TeamInfoModel.TEAMSTATUS, "=", TeamInfoModel.TEAM_STATUS_CREATED));
            if (teamInfo != null) {
                String teamNo = teamInfo.getTeamNo();
                TeamToMemberModel ttm = dbUtils.findFirst(Selector.from(TeamToMemberModel.class)
                        .where("fk_teamNo", "=", teamNo).and("memberNo", "=", memberNo));
                if (ttm != null) {
                    String uid = ttm.getUid();
                    model = dbUtils.findFirst(Selector.from(MemberInfoModel.class).
                            where("uid", "=", uid));
                }
            }

        }
        return model;
    }
}
