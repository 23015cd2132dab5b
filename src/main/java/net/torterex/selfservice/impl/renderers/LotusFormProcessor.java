/*
 * An empty public class that declares no fields or methods.
 */
package net.torterex.selfservice.impl.renderers;

public class LotusFormProcessor {}
