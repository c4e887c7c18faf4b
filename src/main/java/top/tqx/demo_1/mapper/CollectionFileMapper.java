/*
 * Queries the collection_file table by document name, collection name or file id. Two of the
 * queries also join the file table to attach file details.
 */
package top.tqx.demo_1.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

import top.tqx.demo_1.entity.CollectionFile;

@Mapper
public interface CollectionFileMapper extends BaseMapper<CollectionFile> {

    /**
     * The LEFT JOIN keeps collection rows that have no matching file, leaving their file columns
     * null. file_path is aliased storage_path, and only rows with status 1 are returned.
     */
    @Select("SELECT cf.*, f.file_name, f.file_path as storage_path, f.file_size, f.dept_id " +
            "FROM collection_file cf " +
            "LEFT JOIN file f ON cf.file_id = f.id " +
            "WHERE cf.doc_name = #{docName} AND cf.status = 1")
    List<CollectionFile> findByDocNameWithFileInfo(@Param("docName") String docName);

    @Select("SELECT cf.*, f.file_name, f.file_path as storage_path, " +
            "f.file_size, f.dept_id FROM collection_file cf " +
            "LEFT JOIN file f ON cf.file_id = f.id " +
            "WHERE cf.collection_name = #{collectionName} AND cf.status = 1")
    List<CollectionFile> findByCollectionName(@Param("collectionName") String collectionName);

    /**
     * This query has no status filter. Because it returns a single object, MyBatis throws if more
     * than one row matches.
     */
    @Select("SELECT * FROM collection_file WHERE collection_name = #{collectionName} AND doc_name = #{docName}")
    CollectionFile findByCollectionAndDocName(@Param("collectionName") String collectionName, @Param("docName") String docName);

    /**
     * Also returns a single object, so duplicate file_id rows make MyBatis throw.
     */
    @Select("SELECT * FROM collection_file WHERE file_id = #{fileId}")
    CollectionFile findByFileId(@Param("fileId") Long fileId);
}
