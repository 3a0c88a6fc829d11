/*
 * Confluence action whose default handler only returns the "success" result.
 */
package com.zensavia.confluence.tokens.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;

public class XworkAction extends ConfluenceActionSupport {

    @Override
    public String doDefault() {

        return "success";
    }
}
