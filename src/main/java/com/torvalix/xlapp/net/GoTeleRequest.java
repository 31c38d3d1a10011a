/*
 * Builds one Retrofit client with a Gson converter when the class loads, and exposes a single
 * shared service proxy for the team endpoints. Each interface method returns an unexecuted Call,
 * which the caller must execute or enqueue. Gson converts request bodies and replies between JSON
 * and TeamInfo or MemberInfo.
 */
package com.torvalix.xlapp.net;

import java.util.List;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * 组队跟踪网络请求
 */
public class GoTeleRequest {
    private static Retrofit retrofit = new Retrofit.Builder()
            .baseUrl("http://203.0.113.10")
            .addConverterFactory(GsonConverterFactory.create())
            .build();
    /**
     * Created once from the static retrofit above, so getService always returns the same instance.
     */
    private static GoTeleService service = retrofit.create(GoTeleService.class);

    public static GoTeleService getService() {
        return service;
    }

    /**
     * Paths begin with a slash, so Retrofit resolves them against the root of the base URL.
     * allowJoinTeam sends its allow argument under the query name time. destoryTeam passes the
     * team id as a query parameter, not as a body.
     */
    public interface GoTeleService {
        //创建组队
        @POST("/XlTeam")
        Call<TeamInfo> createTeam(@Body TeamInfo teamInfo);

        //查询组队列表
        @GET("/XlTeam/list")
        Call<List<TeamInfo>> getTeams();

        //搜索组队
        @GET("/XlTeam/list/{keyword}")
        Call<List<TeamInfo>> searchTeam(@Path("keyword")String keyword);

        //加入某一组队
        @GET("/XlTeam/join")
        Call<TeamInfo> joinTeam(@Query("teamid")String teamid);

        /**
         * 处理组队成员申请加入
         * @param teamid        组队id
         * @param uid           申请人用户id
         * @param allow
         * @return
         */
        @GET("/XlTeam/allow")
        Call<TeamInfo> allowJoinTeam(@Query("teamid")String teamid,@Query("uid")String uid,@Query("time")String allow);

        //退出组队
        @GET("/XlTeam/leave")
        Call<TeamInfo> leaveTeam(@Query("teamid")String teamid);

        //获取组队信息
        @GET("/XlTeam/{teamid}")
        Call<TeamInfo> getTeamInfo(@Path("teamid")String teamid);

        //更改组队信息
        @PUT("/XlTeam")
        Call<TeamInfo> updateTeam(@Body TeamInfo team);

        //解散组队
        @DELETE("/XlTeam")
        Call<TeamInfo> destoryTeam(@Query("teamid")String teamid);

        //获取组队成员列表
        @GET("/XlTeam/{teamid}/members")
        Call<List<MemberInfo>> getTeamMembers(@Path("teamid")String teamid);

    }


}
