/*
 * Serializable record of an int id, a String uid and two int keys, currentkey and targetkey, each
 * with a getter and a setter. It declares no serialVersionUID, so Java computes one from the class
 * shape, and changing the fields makes earlier serialized copies unreadable.
 */
package com.lanratra.ibraceletplus.smartwristband2.bean;

import java.io.Serializable;

public class DownloadInfoItem implements Serializable{
    private int id;
    private String uid;
    private int currentkey;
    private int targetkey;

    public DownloadInfoItem(int id,String uid,int currentkey,int targetkey){
        this.id = id;
        this.uid = uid;
        this.currentkey = currentkey;
        this.targetkey = targetkey;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getCurrentkey() {
        return currentkey;
    }

    public void setCurrentkey(int currentkey) {
        this.currentkey = currentkey;
    }

    public int getTargetkey() {
        return targetkey;
    }

    public void setTargetkey(int targetkey) {
        this.targetkey = targetkey;
    }

}
