package com.intsig.dlcardscansdk;

import java.io.Serializable;

/**
 * Stand-in for the driving licence scanner's answer (Intsig SDK, not served here): the fields read
 * from the card and the path of the trimmed card image, as the scanner hands them back in
 * "EXTRA_KEY_RESULT".
 */
public class ResultData implements Serializable {
    private final String trimImagePath;
    private final String name;
    private final String id;
    private final String sex;
    private final String address;
    private final String issuedate;
    private final String drivetype;
    private final String validfrom;
    private final String validfor;

    public ResultData(String trimImagePath, String name, String id, String sex, String address,
                      String issuedate, String drivetype, String validfrom, String validfor) {
        this.trimImagePath = trimImagePath;
        this.name = name;
        this.id = id;
        this.sex = sex;
        this.address = address;
        this.issuedate = issuedate;
        this.drivetype = drivetype;
        this.validfrom = validfrom;
        this.validfor = validfor;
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

    public String getAddress() {
        return address;
    }

    public String getIssuedate() {
        return issuedate;
    }

    public String getDrivetype() {
        return drivetype;
    }

    public String getValidfrom() {
        return validfrom;
    }

    public String getValidfor() {
        return validfor;
    }
}
