/*
 * Adds a currentRoleId property with its getter and setter to Param, so the type satisfies
 * IamUpdateParam.
 */
package cn.com.telmezo.commons.query.param;

import cn.com.telmezo.commons.iam.IamUpdateParam;

public class UpdateParam extends Param implements IamUpdateParam {
    private static final long serialVersionUID = 1L;
    private String currentRoleId;

    public String getCurrentRoleId() {
        return currentRoleId;
    }

    public void setCurrentRoleId(String currentRoleId) {
        this.currentRoleId = currentRoleId;
    }
}
