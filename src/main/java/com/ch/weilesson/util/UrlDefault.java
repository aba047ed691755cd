/*
 * Constant strings for the app: a preferences file name, a default address and two relative paths,
 * each read through getUrl.
 */
package com.ch.weilesson.util;

public enum UrlDefault {

	//weilesson用于SharedPreferences存储的weification名字，可自定义修改
	PREFS_NAME("weilesson"),
	//urlyulan默认的页面
	DEFAULT_URL("https://www.school-portal.example/"),
	//CeshiURL登录的login.jsp
	TEST_URL("login/login.jsp"),
	//登录跳转
	LOGIN_AGENCY("wisdomClassroom.jsp?user_record_id=");
	private String url;

	private UrlDefault(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
}
