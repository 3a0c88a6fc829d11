/*
 * Copies a stored Token's key, description, creation and last-use times, usage count and
 * expiration date into a JAXB-annotated bean, with the description exposed as the label field.
 */
package com.zensavia.confluence.tokens.dto;

import com.zensavia.confluence.tokens.persistance.Token;

import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a user's own token list shows. The hashed token value is never part of it.
 */
@XmlRootElement
public class TokenBean {

    @XmlElement
    private String key;
    @XmlElement
    private String label;
    @XmlElement
    private Date createdAt;
    @XmlElement
    private Date lastAccessed;
    @XmlElement
    private Integer usageCount;
    @XmlElement
    private Date expirationDate;

    /**
     * JAXB needs this no-argument constructor to create the bean when it binds data.
     */
    public TokenBean() {
    }

    /**
     * Values are read from the Token once, here. Later changes to that Token do not reach this
     * bean.
     */
    public TokenBean(Token token) {
        this.key = token.getKey();
        this.label = token.getDescription();
        this.createdAt = token.getCreated();
        this.lastAccessed = token.getLastUsage();
        this.usageCount = token.getUsageCount();
        this.expirationDate = token.getExpirationDate();
    }
}
