// Stand-in for the host's RenderingException: a template that could not be rendered.
package com.atlassian.templaterenderer;

public class RenderingException extends RuntimeException {

    public RenderingException(Throwable cause) {
        super(cause);
    }
}
