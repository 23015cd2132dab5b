package net.torterex.selfservice.data;

/**
 * Request passed to IWeb2FormQuery.doAction. It carries nothing yet.
 */
public class WebFormQueryRequest {
}
