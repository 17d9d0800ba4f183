/*
 * Holds one set of system configuration: the server and proxy URLs, five embedded page URLs, a
 * list of embedded URIs, and whitelist/blacklist pairs for hooks and for 3G. Getters and setters
 * read or replace the fields and do no checks or conversion. The list fields start as empty lists
 * and the String fields start as null. Values are therefore absent until something sets them.
 */
package com.draratro.drbd.reader.servicedb;

import java.util.ArrayList;

public class ReaderSystemConfigDb {
    /**
     * The list fields are raw ArrayLists, and their getters hand them back as ArrayList<String>
     * through an unchecked conversion. Nothing here makes sure the elements are Strings, so a
     * non-String added directly through the public field only fails when a caller reads it as a
     * String.
     */
    public ArrayList embedded_uris = new ArrayList();
    public String emebedded_help_url;
    public String emebedded_home_url;
    public String emebedded_legal_url;
    public String emebedded_myaccount_url;
    public String emebedded_store_url;
    public ArrayList hook_blacklists = new ArrayList();
    public ArrayList hook_whitelists = new ArrayList();
    public String proxy_url;
    public String server_url;
    public ArrayList threeg_blacklists = new ArrayList();
    public ArrayList threeg_whitelists = new ArrayList();

    public ReaderSystemConfigDb() {
    }

    /**
     * The getter returns the stored list itself, not a copy. Adding to or removing from the result
     * changes this object's configuration.
     */
    public ArrayList<String> getEmbedded_uris() {
        return this.embedded_uris;
    }

    public String getEmebedded_help_url() {
        return this.emebedded_help_url;
    }

    public String getEmebedded_home_url() {
        return this.emebedded_home_url;
    }

    public String getEmebedded_legal_url() {
        return this.emebedded_legal_url;
    }

    public String getEmebedded_myaccount_url() {
        return this.emebedded_myaccount_url;
    }

    public String getEmebedded_store_url() {
        return this.emebedded_store_url;
    }

    public ArrayList<String> getHook_blacklists() {
        return this.hook_blacklists;
    }

    public ArrayList<String> getHook_whitelists() {
        return this.hook_whitelists;
    }

    public String getProxy_url() {
        return this.proxy_url;
    }

    public String getServer_url() {
        return this.server_url;
    }

    public ArrayList<String> getThreeg_blacklists() {
        return this.threeg_blacklists;
    }

    public ArrayList<String> getThreeg_whitelists() {
        return this.threeg_whitelists;
    }

    /**
     * The setter stores the caller's list reference as it is, so the two stay linked afterwards.
     * Passing null is accepted, and the matching getter then returns null instead of an empty
     * list.
     */
    public void setEmbedded_uris(ArrayList<String> embedded_uris2) {
        this.embedded_uris = embedded_uris2;
    }

    public void setEmebedded_help_url(String emebedded_help_url2) {
        this.emebedded_help_url = emebedded_help_url2;
    }

    public void setEmebedded_home_url(String emebedded_home_url2) {
        this.emebedded_home_url = emebedded_home_url2;
    }

    public void setEmebedded_legal_url(String emebedded_legal_url2) {
        this.emebedded_legal_url = emebedded_legal_url2;
    }

    public void setEmebedded_myaccount_url(String emebedded_myaccount_url2) {
        this.emebedded_myaccount_url = emebedded_myaccount_url2;
    }

    public void setEmebedded_store_url(String emebedded_store_url2) {
        this.emebedded_store_url = emebedded_store_url2;
    }

    /**
     * Like the other list setters, this replaces the whole list instead of merging. Any earlier
     * entries are dropped.
     */
    public void setHook_blacklists(ArrayList<String> hook_blacklists2) {
        this.hook_blacklists = hook_blacklists2;
    }

    public void setHook_whitelists(ArrayList<String> hook_whitelists2) {
        this.hook_whitelists = hook_whitelists2;
    }

    public void setProxy_url(String proxy_url2) {
        this.proxy_url = proxy_url2;
    }

    public void setServer_url(String server_url2) {
        this.server_url = server_url2;
    }

    public void setThreeg_blacklists(ArrayList<String> threeg_blacklists2) {
        this.threeg_blacklists = threeg_blacklists2;
    }

    public void setThreeg_whitelists(ArrayList<String> threeg_whitelists2) {
        this.threeg_whitelists = threeg_whitelists2;
    }
}
