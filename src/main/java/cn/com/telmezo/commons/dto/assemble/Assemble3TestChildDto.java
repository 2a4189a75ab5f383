/*
 * Plain data holder with getters and setters for two string properties; its class comment says g
 * is loaded from the child entity's f.
 */
package cn.com.telmezo.commons.dto.assemble;

/**
 * 子DTO，g从子实体的f装载
 */
public class Assemble3TestChildDto {
    private String e;
    private String g;

    public String getE() {
        return this.e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public String getG() {
        return this.g;
    }

    public void setG(String g) {
        this.g = g;
    }
}
