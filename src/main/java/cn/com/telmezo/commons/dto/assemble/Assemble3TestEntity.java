/*
 * Source object for the assembly declared on Assemble3TestIDto. Each new instance has
 * random-suffixed values in a and b, a null childEntity, a non-null childEntity2, and an ls list
 * holding one child, giving the mappings a missing child, a present child and a one-element list
 * to copy from.
 */
package cn.com.telmezo.commons.dto.assemble;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 父实体
 */
public class Assemble3TestEntity {
    /**
     * nextInt can be negative, so the suffix may carry a minus sign.
     */
    private String a = "我是父实体的值A " + String.valueOf(new Random().nextInt());
    private String b = "我是父实体的值B " + String.valueOf(new Random().nextInt());

    private Assemble3TestChildEntity childEntity;
    private Assemble3TestChildEntity childEntity2 = new Assemble3TestChildEntity();
    private List<Assemble3TestChildEntity> ls = new ArrayList<>();

    {
        this.ls.add(new Assemble3TestChildEntity());
    }

    public String getA() {
        return this.a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getB() {
        return this.b;
    }

    public void setB(String b) {
        this.b = b;
    }

    public Assemble3TestChildEntity getChildEntity() {
        return this.childEntity;
    }

    public void setChildEntity(Assemble3TestChildEntity childEntity) {
        this.childEntity = childEntity;
    }

    public Assemble3TestChildEntity getChildEntity2() {
        return this.childEntity2;
    }

    public void setChildEntity2(Assemble3TestChildEntity childEntity2) {
        this.childEntity2 = childEntity2;
    }

    public List<Assemble3TestChildEntity> getLs() {
        return this.ls;
    }

    public void setLs(List<Assemble3TestChildEntity> ls) {
        this.ls = ls;
    }
}
