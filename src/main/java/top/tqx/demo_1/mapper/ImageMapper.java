/*
 * Extends the Image CRUD with listing and counting images that belong to a named collection.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

import top.tqx.demo_1.entity.Image;

@Mapper
public interface ImageMapper extends BaseMapper<Image> {

    List<Image> selectByCollection(String collection);

    int countByCollection(String collection);
}
