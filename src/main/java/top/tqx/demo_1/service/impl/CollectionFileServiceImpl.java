/*
 * Keeps the link records between a vector collection's document name and a stored file. Writes are
 * an upsert keyed on collection name plus document name. The other methods are lookups and a
 * delete that pass straight to the mapper, adding only logging.
 */
package top.tqx.demo_1.service.impl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.entity.CollectionFile;
import top.tqx.demo_1.mapper.CollectionFileMapper;
import top.tqx.demo_1.service.CollectionFileService;

/**
 * 向量库与文件关联服务实现类
 */
@Service
public class CollectionFileServiceImpl implements CollectionFileService {

    private static final Logger log = LoggerFactory.getLogger(CollectionFileServiceImpl.class);

    /**
     * The mapper is injected through the constructor, so it is final and set once.
     */
    private final CollectionFileMapper collectionFileMapper;

    public CollectionFileServiceImpl(final CollectionFileMapper collectionFileMapper) {
        this.collectionFileMapper = collectionFileMapper;
    }
    
    /**
     * The lookup happens first, so each collection and document name pair keeps a single row that
     * is updated in place and keeps its id. Only when no row exists is a new one inserted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public CollectionFile saveOrUpdate(String collectionName, String docName, Long fileId, String filePath, String docType) {
        // 检查是否已存在
        CollectionFile existing = collectionFileMapper.findByCollectionAndDocName(collectionName, docName);
        
        if (existing != null) {
            // 更新
            existing.setFileId(fileId);
            existing.setFilePath(filePath);
            existing.setDocType(docType);
            // Status is set to 1 on update as well as on insert, so saving again re-activates a
            // link regardless of the status it had before.
            existing.setStatus(1);
            collectionFileMapper.updateById(existing);
            log.info("更新向量库文件关联: collection={}, docName={}", collectionName, docName);
            return existing;
        } else {
            // 新增
            CollectionFile collectionFile = new CollectionFile();
            collectionFile.setCollectionName(collectionName);
            collectionFile.setDocName(docName);
            collectionFile.setFileId(fileId);
            collectionFile.setFilePath(filePath);
            collectionFile.setDocType(docType);
            collectionFile.setStatus(1);
            collectionFileMapper.insert(collectionFile);
            log.info("创建向量库文件关联: collection={}, docName={}", collectionName, docName);
            return collectionFile;
        }
    }
    
    @Override
    public List<CollectionFile> findByDocName(String docName) {
        // This uses a different mapper query from the other lookups, and several rows can match,
        // because the same document name may appear in more than one collection.
        return collectionFileMapper.findByDocNameWithFileInfo(docName);
    }
    
    @Override
    public List<CollectionFile> findByCollectionName(String collectionName) {
        return collectionFileMapper.findByCollectionName(collectionName);
    }
    
    @Override
    public CollectionFile findByCollectionAndDocName(String collectionName, String docName) {
        return collectionFileMapper.findByCollectionAndDocName(collectionName, docName);
    }
    
    @Override
    public CollectionFile findByFileId(Long fileId) {
        return collectionFileMapper.findByFileId(fileId);
    }
    
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        // Deletion is by the link row's own primary key, not by file id. The log line is written
        // after the call.
        collectionFileMapper.deleteById(id);
        log.info("删除向量库文件关联: id={}", id);
    }
}
