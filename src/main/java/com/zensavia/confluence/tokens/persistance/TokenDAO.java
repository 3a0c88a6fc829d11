/*
 * Stores and queries Token entities through Active Objects, running each operation inside a
 * transaction. Usernames are lowercased on write and when listing a user's tokens, so those
 * lookups ignore case. Creation hashes the raw token and generates a key. checkToken later matches
 * a raw token against a user's stored hashes, and useToken records each use by stamping the time
 * and incrementing the counter.
 */
package com.zensavia.confluence.tokens.persistance;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.zensavia.confluence.tokens.security.TokensEncryption;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class TokenDAO {

    private static final Logger log = LoggerFactory.getLogger(TokenDAO.class);
    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public TokenDAO(final ActiveObjects ao) {
        this.ao = ao;
        log.debug("TokenDAO initialized with AO {}", ao);
    }

    /**
     * Returns the lowest-ID token with this key, or null when none matches.
     */
    public Token getToken(String key) {
        final Token[] tokens = ao.executeInTransaction(() -> ao.find(Token.class, Query.select().where("KEY = ?", key).order("ID")));
        if (tokens.length > 0) {
            return tokens[0];
        }
        return null;
    }

    public Token[] getUserTokens(String userName) {
        return ao.executeInTransaction(() -> ao.find(Token.class, Query.select().where("USERNAME = ?", userName.toLowerCase()).order("ID")));
    }

    /**
     * Only the hash of rawToken is persisted. The new row starts with usage count 0 and no
     * last-use date, and a null expirationDate leaves it without expiry.
     */
    public Token createToken(String description, String userName, String rawToken, Date expirationDate) {
        return ao.executeInTransaction(() -> {
            Token token = ao.create(Token.class);
            token.setDescription(description);
            token.setLastUsage(null);
            token.setUsername(userName.toLowerCase());
            token.setToken(TokensEncryption.hashToken(rawToken));
            token.setCreated(new Date());
            token.setKey(TokensEncryption.generateKeyForToken(userName));
            token.setUsageCount(0);
            token.setExpirationDate(expirationDate);
            token.save();
            return token;
        });
    }

    /**
     * Returns false both when the key is unknown and when the token belongs to another user
     * (compared ignoring case), so callers cannot tell the two cases apart.
     */
    public boolean deleteTokenByKey(String key, String userName) {
        return ao.executeInTransaction(() -> {
            Token token = getToken(key);
            if (token == null) {
                return false;
            }
            if (!token.getUsername().equalsIgnoreCase(userName)) {
                return false;
            }
            ao.delete(token);
            return true;
        });
    }

    public boolean deleteToken(Token token) {
        return ao.executeInTransaction(() -> {
            if (token == null) {
                return false;
            }
            ao.delete(token);
            return true;
        });
    }

    public boolean deleteTokenByKey(String key) {
        return ao.executeInTransaction(() -> {
            Token token = getToken(key);
            if (token == null) {
                return false;
            }
            ao.delete(token);
            return true;
        });
    }

    /**
     * Scans the user's tokens in ID order and returns the first whose stored hash matches rawToken
     * according to TokensEncryption.checkToken, or null.
     */
    public Token checkToken(String userName, String rawToken) {
        List<Token> tokens = Arrays.asList(getUserTokens(userName));
        return tokens.stream()
                .filter(t -> TokensEncryption.checkToken(rawToken, t.getToken()))
                .findFirst().orElse(null);
    }

    public void useToken(Token token) {
        ao.executeInTransaction(() -> {
            token.setLastUsage(new Date());
            // A null stored count is treated as 0, so the first recorded use stores 1.
            int currentUsageCount = Optional.ofNullable(token.getUsageCount()).orElse(0);
            token.setUsageCount(currentUsageCount + 1);
            token.save();
            return true;
        });
    }

    public Token[] getAllTokens() {
        return ao.executeInTransaction(() -> ao.find(Token.class, Query.select().order("USERNAME")));
    }

}
