/*
 * DTO filled by the assembly declared on Assemble3TestIDto: plain fields a and c, two nested child
 * DTOs and a list of child DTOs. The interface's annotations map these from Assemble3TestEntity,
 * with c taken from the entity's b and the child paths renaming f to g.
 */
package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.dto.assemble.annotations.AssembleCollectionElementType;

import java.util.ArrayList;
import java.util.List;

public class Assemble3TestDto implements Assemble3TestIDto {
    private String a;
    private String c;
    // 不从父实体装载
    private String tempTouristId;

    private Assemble3TestChildDto childDto;
    private Assemble3TestChildDto childDto2;
    /**
     * Names the element type for the list mapped from the entity's ls; the list starts empty
     * rather than null.
     */
    @AssembleCollectionElementType(type = Assemble3TestChildDto.class)
    private List<Assemble3TestChildDto> list = new ArrayList<>();

    public String getA() {
        return this.a;
    }

    public void setA(String a) {
        this.a = a;
    }

    public String getC() {
        return this.c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getTempTouristId() {
        return this.tempTouristId;
    }

    public void setTempTouristId(String tempTouristId) {
        this.tempTouristId = tempTouristId;
    }

    public List<Assemble3TestChildDto> getList() {
        return this.list;
    }

    public void setList(List<Assemble3TestChildDto> list) {
        this.list = list;
    }

    public Assemble3TestChildDto getChildDto() {
        return this.childDto;
    }

    public void setChildDto(Assemble3TestChildDto childDto) {
        this.childDto = childDto;
    }

    public Assemble3TestChildDto getChildDto2() {
        return this.childDto2;
    }

    public void setChildDto2(Assemble3TestChildDto childDto2) {
        this.childDto2 = childDto2;
    }
}
