/*
 * Administrator-only REST endpoints under /admin for viewing and bulk-deleting every user's
 * tokens. Each request first checks that the current user is a Confluence administrator and
 * answers 403 otherwise. Listing maps each stored Token into a TokenResponse, adding the owner's
 * account status and whether the token is still valid. Deletion goes through TokenDAO by key,
 * without an owner check.
 */
package com.zensavia.confluence.tokens.rest;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.User;
import com.zensavia.confluence.tokens.dto.TokenResponse;
import com.zensavia.confluence.tokens.persistance.Token;
import com.zensavia.confluence.tokens.persistance.TokenDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"WeakerAccess", "unused"})
@Path("/admin")
public class AdminREST {
    private static final Logger log = LoggerFactory.getLogger(AdminREST.class);

    private final TokenDAO tokenDAO;
    @ComponentImport
    private final PermissionManager permissionManager;
    @ComponentImport
    private final UserAccessor userAccessor;

    @Inject
    public AdminREST(TokenDAO tokenDAO, PermissionManager permissionManager, UserAccessor userAccessor) {
        this.tokenDAO = tokenDAO;
        this.permissionManager = permissionManager;
        this.userAccessor = userAccessor;
    }

    @GET
    @Path("/all")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getTokens() {
        if (log.isDebugEnabled()) {
            log.debug("GET: /rest/api-tokens/latest/admin/all");
        }

        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Tokens come back ordered by username, and the response list keeps that order.
        Token[] allTokens = tokenDAO.getAllTokens();
        List<TokenResponse> response = new ArrayList<>();

        for (Token token : allTokens) {
            response.add(getTokenResponse(token));
        }

        return Response.ok().entity(response).build();
    }

    @POST
    @Path("/bulk")
    @Produces({MediaType.APPLICATION_JSON})
    @Consumes({MediaType.APPLICATION_JSON})
    public Response deleteTokens(List<String> tokens) {
        if (!isAdmin()) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // Each key is deleted in its own transaction; unknown keys are skipped silently and the
        // reply is 204 regardless.
        tokens.forEach(tokenDAO::deleteTokenByKey);

        return Response.status(Response.Status.NO_CONTENT).build();
    }

    private boolean isAdmin() {
        // Resolves the administrator check for the user bound to the current request thread.
        return permissionManager.isConfluenceAdministrator(AuthenticatedUserThreadLocal.getUser());
    }

    // Computes two flags. The user counts as active only when the stored username resolves to an
    // account that is not deactivated. The token counts as active when it has no expiration date
    // or now is strictly before it, so a token expiring at this exact instant already reports
    // inactive.
    private TokenResponse getTokenResponse(Token token) {
        Date currentDate = new Date();
        User user = userAccessor.getUserByName(token.getUsername());
        boolean isUserActive = user != null && !userAccessor.isDeactivated(user);
        boolean isTokenActive = token.getExpirationDate() == null || currentDate.before(token.getExpirationDate());
        return new TokenResponse(
                token.getUsername(),
                isUserActive,
                isTokenActive,
                token.getID(),
                token.getKey(),
                token.getDescription(),
                token.getUsageCount(),
                token.getCreated(),
                token.getLastUsage(),
                token.getExpirationDate()
        );
    }

}
