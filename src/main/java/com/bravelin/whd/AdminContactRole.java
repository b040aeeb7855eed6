/*
 * Links one Client to one ProblemType under a role name; each accessor reads or writes a single
 * stored value by key, and the class adds no logic, so its meaning comes from the two records it
 * joins.
 */
package com.bravelin.whd;


/**
 * Role of a client who is an admin contact for a request type.
 */
public class AdminContactRole extends MDSGenericRecord {

    public String name() {
        return (String)storedValueForKey("name");
    }

    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }

    public ProblemType problemType() {
        return (ProblemType)storedValueForKey("problemType");
    }

    public void setProblemType(ProblemType value) {
        takeStoredValueForKey(value, "problemType");
    }

    public Client client() {
        return (Client)storedValueForKey("client");
    }

    public void setClient(Client value) {
        takeStoredValueForKey(value, "client");
    }
}
