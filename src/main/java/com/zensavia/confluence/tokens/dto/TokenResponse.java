/*
 * Read-only JAXB view of one token and its owner, filled once through the constructor. Only some
 * fields have getters, while isUserActive, isTokenActive and key reach the output only through
 * their field annotations.
 */
package com.zensavia.confluence.tokens.dto;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class TokenResponse {

    /**
     * Each field is marked required and nillable, so a null reference is written as an explicit
     * nil element instead of being left out.
     */
    @XmlElement(required = true, nillable = true)
    private String username;
    /**
     * Primitive booleans and ints can never be null, so for these fields the nillable setting
     * never comes into play.
     */
    @XmlElement(required = true, nillable = true)
    private boolean isUserActive;
    @XmlElement(required = true, nillable = true)
    private boolean isTokenActive;
    @XmlElement(required = true, nillable = true)
    private int id;
    @XmlElement(required = true, nillable = true)
    private String key;
    @XmlElement(required = true, nillable = true)
    private String label;
    @XmlElement(required = true, nillable = true)
    private int usageCount;
    @XmlElement(required = true, nillable = true)
    private Date createdAt;
    @XmlElement(required = true, nillable = true)
    private Date lastAccessed;
    @XmlElement(required = true, nillable = true)
    private Date expirationDate;

    /**
     * Keeps the Date references passed in without copying them, so later changes to those Date
     * objects show through this response.
     */
    public TokenResponse(String username, boolean isUserActive, boolean isTokenActive, int id, String key, String label,
            int usageCount, Date createdAt, Date lastAccessed, Date expirationDate) {
        this.username = username;
        this.isUserActive = isUserActive;
        this.isTokenActive = isTokenActive;
        this.id = id;
        this.key = key;
        this.label = label;
        this.usageCount = usageCount;
        this.createdAt = createdAt;
        this.lastAccessed = lastAccessed;
        this.expirationDate = expirationDate;
    }

    public String getUsername() {
        return username;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getUsageCount() {
        return usageCount;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getLastAccessed() {
        return lastAccessed;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }
}
