/*
 * Holds one team as exchanged with the team service and converts it to and from TeamInfoModel. The
 * model's numeric creation time becomes a formatted string, and getModel parses that string back
 * into a number.
 */
package com.torvalix.xlapp.net;

import com.torvalix.xlapp.chart.models.TeamInfoModel;
import com.torvalix.xlapp.utils.StringTools;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TeamInfo implements Serializable
{
    private static final long serialVersionUID = -664152036L;
    public String id;
    public String teamid;
    public String name;
    public String iconnumber;
    public String channel ;
    public String createtime ;
    public String remarks;
    public String offlinepath;
    public String trajectorypath;

    public TeamInfo(String id, String teamid, String name, String iconnumber, String channel, String createtime, String remarks, String offlinepath, String trajectorypath) {
        this.id = id;
        this.teamid = teamid;
        this.name = name;
        this.iconnumber = iconnumber;
        this.channel = channel;
        this.createtime = createtime;
        this.remarks = remarks;
        this.offlinepath = offlinepath;
        this.trajectorypath = trajectorypath;
    }
    public TeamInfo(TeamInfoModel team) {
        this.id = null;
        this.teamid = team.getTeamNo();
        this.name = team.getTeamName();
        this.iconnumber = team.getHeaderPic();
        this.channel = team.getTeamChannel();
        // The model's create time is multiplied by 1000, so it is read as seconds and turned into
        // milliseconds for Date. It is then formatted with StringTools.sdf_full.
        Date d=new Date(team.getCreateTime()*1000L);
        createtime=StringTools.sdf_full.format(d);
        this.remarks = "";
        this.offlinepath = "";
        this.trajectorypath = "";

    }

    public TeamInfoModel getModel(){
        TeamInfoModel teamInfoModel=new TeamInfoModel();
        // Requires id to be a decimal integer string. The model constructor sets id to null, so
        // getModel on such an object throws NumberFormatException.
        teamInfoModel.setId(Integer.parseInt(id));
        teamInfoModel.setTeamName(name);
        teamInfoModel.setHeaderPic(iconnumber);
        teamInfoModel.setTeamChannel(channel);
        teamInfoModel.setTeamNo(teamid);
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // ctime stays 0 when createtime is null or does not match the yyyy-MM-dd HH:mm:ss pattern;
        // the exception is only printed. A parsed value is milliseconds since the epoch in the
        // default time zone.
        long ctime=0;
        try {
            if(createtime!=null){
                Date d=sdf.parse(createtime);
                ctime=d.getTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        teamInfoModel.setCreateTime(ctime);
        return teamInfoModel;
    }

}
