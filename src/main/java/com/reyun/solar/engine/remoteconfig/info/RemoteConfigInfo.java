/*
 * A plain mutable record of one remote config parameter; every field is public and is set
 * directly.
 */
package com.reyun.solar.engine.remoteconfig.info;

/**
 * 一个远程配置参数：服务端下发的（data_status 2）或用户默认值（data_status 1）
 */
public class RemoteConfigInfo {
    public String name;
    // 1-string 2-int 3-boolean 4-json
    public int type;
    public Object value;
    // 1-参数组 2-实验
    public int source;
    public int data_status;
    public String subject_name;
    public String subject_value;
    public String group_id;
    public String entity_id;
    public int status;
}
