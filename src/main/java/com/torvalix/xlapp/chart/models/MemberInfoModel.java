/*
 * Maps one row of the xl_memberInfo table to a member profile. It can be filled from a raw Cursor,
 * which also reads the non-persisted memberNo, or from an xUtils DbModel, which copies only
 * non-empty columns. Several getters turn stored strings into ints or file names, using -1 when
 * the value is empty.
 */
package com.torvalix.xlapp.chart.models;

import android.database.Cursor;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.table.DbModel;
import com.torvalix.xlapp.R;
import com.torvalix.xlapp.XLApplication;
import com.torvalix.xlapp.utils.StringUtils;

@Table(name = MemberInfoModel.TABLE)
public class MemberInfoModel extends AbsModels {

	private static final long serialVersionUID = 1L;

	public static final String TABLE = "xl_memberInfo";
	public static final String UID = "uid";
	public static final String HEADERPIC = "headerpic";
	public static final String GENDER = "gender";
	public static final String AGE = "age";
	public static final String NICKNAME = "nickname";
	public static final String MOBILE = "mobile";
	public static final String CITY = "city";
	public static final String AREA = "area";
	public static final String ISLOGINUSER = "isLoginUser";
	public static final String SOSMOBILE = "sosMobile";

	/**
	 * The login flag is stored as the string "1" or "0", not as a boolean.
	 */
	public static final String IS_LOGIN_USER_STATUS_TRUE = "1";
	public static final String IS_LOGIN_USER_STATUS_FALSE = "0";

	public static final String PIC_STATE_WAIT = "-1";
	public static final String PIC_STATE_WAITING = "-2";

	@Column(column = UID)
	private String uid;

	@Column(column = HEADERPIC)
	private String headerPic;

	@Column(column = GENDER)
	private String gender;

	@Column(column = AGE)
	private String age;

	@Column(column = NICKNAME)
	private String nickname;

	@Column(column = MOBILE)
	private String mobile;

	@Column(column = CITY)
	private String city;

	@Column(column = AREA)
	private String area;

	@Transient
	private String memberNo = "";

	@Column(column = ISLOGINUSER)
	private String isLoginUser;
	
	@Column(column = SOSMOBILE)
	private String sosMobile;
	

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Strips ".png" before parsing. For example, "07.png" gives 7, and empty or null gives -1.
	 * Text that is still not numeric throws NumberFormatException.
	 */
	public int getHeaderPicInt() {
		return !StringUtils.isEmpty(headerPic) ? Integer.parseInt(headerPic
				.replace(".png", "")) : -1;
	}

	/**
	 * A one-character name is zero-padded and written back into headerPic. For example, "7"
	 * becomes "07", and the method returns "07.png". After this call, getHeaderPic also returns
	 * "07". Null or empty is returned unchanged.
	 */
	public String getMemberLogoFullName() {
		if (!StringUtils.isEmpty(headerPic)) {
			if (headerPic.length() == 1)
				headerPic = "0" + headerPic;
			if (!headerPic.endsWith(".png"))
				return headerPic.concat(".png");
		}
		return headerPic;
	}

	/**
	 * Returns "" in place of null, unlike getMemberLogoFullName.
	 */
	public String getHeaderPic() {
		return headerPic == null ? "" : headerPic;
	}

	public void setHeaderPic(String headerPic) {
		this.headerPic = headerPic;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	/**
	 * Returns -1 when age is empty or equals the app's common_baomi string resource. Otherwise age
	 * must be numeric, or parseInt throws.
	 */
	public int getAgeInt() {
		return !StringUtils.isEmpty(age)
				&& !age.equals(XLApplication.getInstance().getResources()
						.getString(R.string.common_baomi)) ? Integer
				.parseInt(age) : -1;
	}

	public String getAge() {
		return age;
	}

	public void setAge(String age) {
		this.age = age;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getSosMobile() {
		return sosMobile;
	}
	
	/**
	 * Prepends "+86" to the stored value as it is, with no formatting.
	 */
	public String getSosMobileWith86() {
		return "+86"+sosMobile;
	}

	public void setSosMobile(String sosMobile) {
		this.sosMobile = sosMobile;
	}
	
	public String isLoginUser() {
		return isLoginUser;
	}

	public void setLoginUser(String isLoginUser) {
		this.isLoginUser = isLoginUser;
	}

	public String getMemberNo() {
		return memberNo;
	}

	/**
	 * The cursor must already be on a row and must contain every column read here, including "id"
	 * and "memberNo". A null cursor leaves the object unchanged. Unlike fromDBModel, every field
	 * is overwritten, including with null.
	 */
	public void fromCusor(Cursor cursor) {
		if (cursor != null) {
			setCity(cursor.getString(cursor.getColumnIndex(MemberInfoModel.CITY)));
			setArea(cursor.getString(cursor.getColumnIndex(MemberInfoModel.AREA)));
			setUid(cursor.getString(cursor.getColumnIndex(MemberInfoModel.UID)));
			setAge(cursor.getString(cursor.getColumnIndex(MemberInfoModel.AGE)));
			setGender(cursor.getString(cursor.getColumnIndex(MemberInfoModel.GENDER)));
			setHeaderPic(cursor.getString(cursor
					.getColumnIndex(MemberInfoModel.HEADERPIC)));
			setNickname(cursor.getString(cursor
					.getColumnIndex(MemberInfoModel.NICKNAME)));
			setMobile(cursor.getString(cursor.getColumnIndex(MemberInfoModel.MOBILE)));
			setSosMobile(cursor.getString(cursor
					.getColumnIndex(MemberInfoModel.SOSMOBILE)));
			setLoginUser(cursor.getString(cursor.getColumnIndex(MemberInfoModel.ISLOGINUSER)));
			setId(cursor.getLong(cursor.getColumnIndex("id")));
			memberNo = cursor.getString(cursor
					.getColumnIndex("memberNo"));
		}
	}

	/**
	 * Copies only non-empty columns, so fields not in the row keep their old values. memberNo is
	 * not touched here.
	 */
	public void fromDBModel(DbModel dbModel) {
		if (dbModel != null) {
			if (!dbModel.isEmpty(CITY)) {
				setCity(dbModel.getString(CITY));
			}
			if (!dbModel.isEmpty(AREA)) {
				setArea(dbModel.getString(AREA));
			}
			if (!dbModel.isEmpty(UID)) {
				setUid(dbModel.getString(UID));
			}
			if (!dbModel.isEmpty(AGE)) {
				setAge(dbModel.getString(AGE));
			}
			if (!dbModel.isEmpty(GENDER)) {
				setGender(dbModel.getString(GENDER));
			}
			if (!dbModel.isEmpty(HEADERPIC)) {
				setHeaderPic(dbModel.getString(HEADERPIC));
			}
			if (!dbModel.isEmpty(NICKNAME)) {
				setNickname(dbModel.getString(NICKNAME));
			}
			if (!dbModel.isEmpty(MemberInfoModel.MOBILE)) {
				setMobile(dbModel.getString(MemberInfoModel.MOBILE));
			}
			if (!dbModel.isEmpty(MemberInfoModel.SOSMOBILE)) {
				setSosMobile(dbModel.getString(MemberInfoModel.SOSMOBILE));
			}
			if (!dbModel.isEmpty(MemberInfoModel.ISLOGINUSER)) {
				setLoginUser(dbModel.getString(MemberInfoModel.ISLOGINUSER));
			}
			if (!dbModel.isEmpty("id")) {
				setId(dbModel.getLong("id"));
			}
		}
	}

}
