// Stand-in for JIRA's API: only what the plugin calls.
package org.ofbiz.core.entity;

public abstract class EntityCondition {
}
