/*
 * Serializable holder for video settings that ConfigManager fills by parsing JSON into this class.
 * Fields are public and also have setters, and every value except the debug flag, including the
 * port, is kept as a string.
 */
package com.alvinia.util;

import java.io.Serializable;

public class ConfigItem implements Serializable {
    /**
     * video config debug
     */
    public boolean video_debug ;
    public String  video_mode ;
    public String  video_addr ;
    public String  video_port ;
    public String  video_username ;
    public String  video_pwd ;
    public String  video_epid ;

    public void setVideo_debug(boolean video_debug) {
        this.video_debug = video_debug;
    }

    public void setVideo_mode(String video_mode) {
        this.video_mode = video_mode;
    }

    public void setVideo_addr(String video_addr) {
        this.video_addr = video_addr;
    }

    public void setVideo_port(String video_port) {
        this.video_port = video_port;
    }

    public void setVideo_username(String video_username) {
        this.video_username = video_username;
    }

    public void setVideo_pwd(String video_pwd) {
        this.video_pwd = video_pwd;
    }

    public void setVideo_epid(String video_epid) {
        this.video_epid = video_epid;
    }
}
