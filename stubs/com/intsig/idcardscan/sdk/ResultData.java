package com.intsig.idcardscan.sdk;

import java.io.Serializable;

/**
 * Stand-in for the ID card scanner's answer (Intsig SDK, not served here): the fields read from
 * the card and the path of the trimmed card image, as the scanner hands them back in
 * "EXTRA_KEY_RESULT".
 */
public class ResultData implements Serializable {
    private final String trimImagePath;
    private final String name;
    private final String id;
    private final String sex;
    private final String national;
    private final String address;
    private final String issueauthority;
    private final String validity;

    public ResultData(String trimImagePath, String name, String id, String sex, String national,
                      String address, String issueauthority, String validity) {
        this.trimImagePath = trimImagePath;
        this.name = name;
        this.id = id;
        this.sex = sex;
        this.national = national;
        this.address = address;
        this.issueauthority = issueauthority;
        this.validity = validity;
    }

    public String getTrimImagePath() {
        return trimImagePath;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getSex() {
        return sex;
    }

    public String getNational() {
        return national;
    }

    public String getAddress() {
        return address;
    }

    public String getIssueauthority() {
        return issueauthority;
    }

    public String getValidity() {
        return validity;
    }
}
