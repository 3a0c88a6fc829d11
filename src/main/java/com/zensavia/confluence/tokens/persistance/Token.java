/*
 * Active Objects entity for one API token per row: owner username (indexed for per-user lookups),
 * description, stored token hash, lookup key, creation, last-use and expiration dates, and a usage
 * counter.
 */
package com.zensavia.confluence.tokens.persistance;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;

@Indexes({
        @Index(
                name = "username",
                methodNames = {"getUsername"}   // NOI18N
        )
})
public interface Token extends Entity {

    void setUsername(String username);

    String getUsername();

    void setDescription(String description);

    String getDescription();

    // Takes the already hashed value; TokenDAO hashes the raw token before calling it.
    void setToken(String hashedToken);

    String getToken();

    void setLastUsage(Date date);

    Date getLastUsage();

    void setCreated(Date date);

    Date getCreated();

    void setKey(String key);

    String getKey();

    void setUsageCount(Integer usageCount);

    Integer getUsageCount();

    void setExpirationDate(Date date);

    Date getExpirationDate();

}
