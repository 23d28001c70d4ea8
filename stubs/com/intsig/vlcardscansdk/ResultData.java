package com.intsig.vlcardscansdk;

import java.io.Serializable;

/**
 * Stand-in for the vehicle licence scanner's answer (Intsig SDK, not served here): the fields read
 * from the card and the path of the trimmed card image, as the scanner hands them back in
 * "EXTRA_KEY_RESULT".
 */
public class ResultData implements Serializable {
    private final String trimImagePath;
    private final String vin;
    private final String plateNo;
    private final String engineNo;
    private final String type;
    private final String model;
    private final String owner;
    private final String registerDate;

    public ResultData(String trimImagePath, String vin, String plateNo, String engineNo,
                      String type, String model, String owner, String registerDate) {
        this.trimImagePath = trimImagePath;
        this.vin = vin;
        this.plateNo = plateNo;
        this.engineNo = engineNo;
        this.type = type;
        this.model = model;
        this.owner = owner;
        this.registerDate = registerDate;
    }

    public String getTrimImagePath() {
        return trimImagePath;
    }

    public String getVin() {
        return vin;
    }

    public String getPlateNo() {
        return plateNo;
    }

    public String getEngineNo() {
        return engineNo;
    }

    public String getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getOwner() {
        return owner;
    }

    public String getRegisterDate() {
        return registerDate;
    }
}
