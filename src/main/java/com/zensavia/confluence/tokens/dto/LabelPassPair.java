/*
 * JAXB-bound request body carrying a token label, a value and an expiration, each null unless set.
 */
package com.zensavia.confluence.tokens.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class LabelPassPair {

    @XmlElement
    private String label;
    @XmlElement
    private String passwordValue;
    /**
     * Boxed, so a missing expiration stays null rather than becoming zero.
     */
    @XmlElement
    private Integer expiration;

    /**
     * No-argument constructor that JAXB needs to build the object before filling it.
     */
    public LabelPassPair() {
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getPasswordValue() {
        return passwordValue;
    }

    public void setPasswordValue(String passwordValue) {
        this.passwordValue = passwordValue;
    }

    public Integer getExpiration() {
        return expiration;
    }

    public void setExpiration(Integer expiration) {
        this.expiration = expiration;
    }
}
