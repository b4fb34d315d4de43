/*
 * Holds the server base address and the endpoint URLs built from it.
 */
package com.taltarix.wenjin.net;

public class Constant {
    // 服务器地址：系统属性wenjin.host，默认为线上服务器
    public static final String HOST = System.getProperty("wenjin.host", "http://203.0.113.10:8081");

    /**
     * Several endpoints end in "?", so doGet joins parameters with "&": REGIST_USER with {a: "1"}
     * becomes ".../register?&a=1".
     */
    public static final String REGIST_DEVICE = HOST + "/wenjin/member/registerEquipment?";
    public static final String REGIST_USER = HOST + "/wenjin/member/register?";
    public static final String UPDATE = HOST + "/wenjin/version/0/updateVersion";
    public static final String GET_ORDER = HOST + "/wenjin/member/getRanking?";
    public static final String GET_SUPY = HOST + "/wenjin/member/rankingList";
    
    public static final String GET_RECOMMEND = HOST + "/wenjin/poetry/getRecommend";
}
