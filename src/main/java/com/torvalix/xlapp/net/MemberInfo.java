/*
 * Holds one team member as received over the network and converts it to and from MemberInfoModel.
 * Only id, name, icon, gender and age carry over in getModel. The model constructor takes uid from
 * the model and leaves the other fields blank.
 */
package com.torvalix.xlapp.net;

import com.torvalix.xlapp.chart.models.MemberInfoModel;

import java.io.Serializable;

public class MemberInfo implements Serializable
{
    private static final long serialVersionUID = -664152036L;
    public String id;
    public String uid;
    public String name ;
    public String icon ;
    public String gender;
    public String age;
    public String mobile;
    public String city ;
    public String area ;
    public MemberInfo(String id, String uid, String name, String icon, String gender, String age, String mobile, String city, String area) {
        this.id = id;
        this.uid = uid;
        this.name = name;
        this.icon = icon;
        this.gender = gender;
        this.age = age;
        this.mobile = mobile;
        this.city = city;
        this.area = area;
    }

    /**
     * 返回一个MemberInfoModel
     * @return
     */
    public MemberInfoModel getModel(){
        MemberInfoModel memberInfoModel=new MemberInfoModel();
        // id must be a decimal integer string. A MemberInfo built from a model has a null id,
        // which makes parseInt throw.
        memberInfoModel.setId(Integer.parseInt(id));
        memberInfoModel.setNickname(name);
        memberInfoModel.setHeaderPic(icon);
        memberInfoModel.setGender(gender);
        memberInfoModel.setAge(age);
        return memberInfoModel;
    }
    public MemberInfo(MemberInfoModel memberInfo) {
        this.id = null;
        this.uid = memberInfo.getUid();
        this.name = memberInfo.getNickname();
        this.icon = memberInfo.getHeaderPic();
        this.gender = memberInfo.getGender();
        this.age = memberInfo.getAge();
        // mobile, city and area become empty strings, not null.
        this.mobile = "";
        this.city = "";
        this.area = "";
    }
}
