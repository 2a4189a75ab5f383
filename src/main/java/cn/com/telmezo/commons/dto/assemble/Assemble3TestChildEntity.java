/*
 * Test entity whose two string properties start as a fixed label plus a random int, so each
 * instance carries distinguishable values.
 */
package cn.com.telmezo.commons.dto.assemble;

import java.util.Random;

/**
 * 子实体
 */
public class Assemble3TestChildEntity {
    /**
     * A new Random is created per field, and the appended number may be negative.
     */
    private String e = "我是子实体的值E " + String.valueOf(new Random().nextInt());
    private String f = "我是子实体的值F " + String.valueOf(new Random().nextInt());

    public String getE() {
        return this.e;
    }

    public void setE(String e) {
        this.e = e;
    }

    public String getF() {
        return this.f;
    }

    public void setF(String f) {
        this.f = f;
    }
}
