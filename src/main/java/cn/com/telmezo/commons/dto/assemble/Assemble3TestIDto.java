/*
 * Has no methods; its @AssembleConfigs annotation declares how Assemble3TestDto, which implements
 * it, is filled from Assemble3TestEntity. Each entry pairs a DTO property path with a source
 * property path, and dotted paths name properties beneath childDto, childDto2 or list on the DTO
 * side and their counterparts on the entity side.
 */
package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfig;
import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfigs;

@AssembleConfigs({
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "a", srcAttr = "a"),
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "c", srcAttr = "b"),
        @AssembleConfig(dtoAttr = "tempTouristId", srcAttr = "tempTouristId"),

        //------ 单实体装载 ------//
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "childDto", srcAttr = "childEntity"),
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "childDto.e", srcAttr = "childEntity.e"),
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "childDto.g", srcAttr = "childEntity.f"),

        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "childDto2", srcAttr = "childEntity2"),
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "childDto2.e", srcAttr = "childEntity2.e"),
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "childDto2.g", srcAttr = "childEntity2.f"),

        //------ 集合装载 ------//
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "list", srcAttr = "ls"),
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "list.e", srcAttr = "ls.e"),
        @AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.Assemble3TestEntity", dtoAttr = "list.g", srcAttr = "ls.f")
})
public interface Assemble3TestIDto {

}
