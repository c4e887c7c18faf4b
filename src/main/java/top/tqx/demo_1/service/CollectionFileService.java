package top.tqx.demo_1.service;

import java.util.List;

import top.tqx.demo_1.entity.CollectionFile;

/**
 * Links a vector collection and a document name to a stored file, together with its path, type and
 * a status.
 */
public interface CollectionFileService {

    /**
     * 保存或更新 Collection-File 关联
     */
    CollectionFile saveOrUpdate(String collectionName, String docName, Long fileId,
                                 String filePath, String docType);

    /**
     * 根据 docName 查找所有关联的 Collection
     */
    List<CollectionFile> findByDocName(String docName);

    /**
     * 根据 Collection 名查找所有关联的 File
     */
    List<CollectionFile> findByCollectionName(String collectionName);

    /**
     * 根据 Collection 名查找特定的 doc_name
     */
    CollectionFile findByCollectionAndDocName(String collectionName, String docName);

    /**
     * 获取文件的 Collection 关联
     */
    CollectionFile findByFileId(Long fileId);

    /**
     * 删除关联
     */
    void delete(Long id);
}
