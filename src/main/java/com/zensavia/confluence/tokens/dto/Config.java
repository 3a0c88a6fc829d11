/*
 * JAXB-bound holder of the plugin's token settings, read and written through plain getters and
 * setters that do no checks or conversion.
 */
package com.zensavia.confluence.tokens.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Config {
    @XmlElement
    private Boolean onlyTokensAllowed;
    @XmlElement
    private Boolean creationAllowed;
    @XmlElement
    private Boolean unlimitedExpiration;
    @XmlElement
    private Integer recommendedExpiration;
    @XmlElement
    private Integer maxExpiration;
    @XmlElement
    private Integer maxTokensPerUser;

    /**
     * JAXB needs a no-argument constructor to create the object before it fills the fields.
     */
    public Config() {
    }

    /**
     * Returns the boxed value, so a caller that unboxes it gets a NullPointerException when the
     * setting was never set.
     */
    public Boolean isOnlyTokensAllowed() {
        return this.onlyTokensAllowed;
    }

    public void setOnlyTokensAllowed(Boolean onlyTokensAllowed) {
        this.onlyTokensAllowed = onlyTokensAllowed;
    }

    public Boolean isCreationAllowed() {
        return this.creationAllowed;
    }

    public void setCreationAllowed(Boolean creationAllowed) {
        this.creationAllowed = creationAllowed;
    }

    public Boolean isUnlimitedExpiration() {
        return this.unlimitedExpiration;
    }

    public void setUnlimitedExpiration(Boolean unlimitedExpiration) {
        this.unlimitedExpiration = unlimitedExpiration;
    }

    public Integer getRecommendedExpiration() {
        return this.recommendedExpiration;
    }

    public void setRecommendedExpiration(Integer recommendedExpiration) {
        this.recommendedExpiration = recommendedExpiration;
    }

    public Integer getMaxExpiration() {
        return this.maxExpiration;
    }

    public void setMaxExpiration(Integer maxExpiration) {
        this.maxExpiration = maxExpiration;
    }

    public Integer getMaxTokensPerUser() {
        return this.maxTokensPerUser;
    }

    public void setMaxTokensPerUser(Integer maxTokensPerUser) {
        this.maxTokensPerUser = maxTokensPerUser;
    }
}
