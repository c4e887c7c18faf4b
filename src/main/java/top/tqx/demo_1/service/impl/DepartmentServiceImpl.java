/*
 * Manages a department tree through MyBatis-Plus. It lists enabled departments, creates
 * departments under type-based hierarchy rules, updates and deletes them, sets a manager, lists a
 * department's enabled users, and resolves ancestor chains and slash-separated paths. Creation
 * runs its checks in order: the type code, then validateDepartmentHierarchy, then sibling-name
 * uniqueness, and only then saves. getDepartmentFullPath builds on getDepartmentAncestors, which
 * walks parentId links upward with one lookup per level. Every failure is a RuntimeException,
 * which the rollbackFor setting on the write methods turns into a rollback.
 */
package top.tqx.demo_1.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import top.tqx.demo_1.constant.CommonConstant;
import top.tqx.demo_1.dto.DepartmentCreateRequest;
import top.tqx.demo_1.dto.DepartmentUpdateRequest;
import top.tqx.demo_1.entity.Department;
import top.tqx.demo_1.entity.User;
import top.tqx.demo_1.enums.DeptTypeEnum;
import top.tqx.demo_1.mapper.DepartmentMapper;
import top.tqx.demo_1.mapper.UserMapper;
import top.tqx.demo_1.service.DepartmentService;
import top.tqx.demo_1.vo.DepartmentVO;
import top.tqx.demo_1.vo.UserVO;

@Service
public class DepartmentServiceImpl extends ServiceImpl<DepartmentMapper, Department> implements DepartmentService {
  @Autowired
  private UserMapper userMapper;
  
  @Override
  public List<DepartmentVO> listDepartments() {
    LambdaQueryWrapper<Department> wrapper = new LambdaQueryWrapper<>();
    // Only enabled departments are listed, sorted by level and then id, so every level-1 row comes
    // before any level-2 row.
    wrapper.eq(Department::getStatus, CommonConstant.STATUS_ENABLE);
    wrapper.orderByAsc(Department::getDeptLevel, Department::getId);
    
    // convertToVO looks up each row's parent by id, so listing N departments can cost up to N
    // extra queries.
    List<Department> departments = this.list(wrapper);
    return departments.stream().map(this::convertToVO).collect(Collectors.toList());
  }
  
  @Override
  @Transactional(rollbackFor = Exception.class)
  public void createDepartment(DepartmentCreateRequest request) {
    // Null and empty codes are rejected first; getByCode returning null then means the code
    // matches no enum constant.
    if (request.getDeptType() == null || request.getDeptType().isEmpty()) {
      throw new RuntimeException("部门类型不能为空");
    }
    DeptTypeEnum deptType = DeptTypeEnum.getByCode(request.getDeptType());
    if (deptType == null) {
      throw new RuntimeException("部门类型无效");
    }
    // The hierarchy is checked before name uniqueness, so a bad parent is reported ahead of a
    // duplicate name.
    validateDepartmentHierarchy(request.getParentId(), deptType);
    LambdaQueryWrapper<Department> wrapper = new LambdaQueryWrapper<>();
    wrapper.eq(Department::getDeptName, request.getDeptName());
    // A null parentId is matched as 0, the value top-level rows are compared against. Names only
    // need to be unique among siblings, so "Sales" may exist under two different branches.
    wrapper.eq(Department::getParentId, (request.getParentId() != null) ? request.getParentId() : 0L);
    if (count(wrapper) > 0L)
      throw new RuntimeException("同级部门名称已存在");
    Department department = new Department();
    // Status and create time are set after the copy, so request values for them never survive.
    BeanUtils.copyProperties(request, department);
    department.setStatus(CommonConstant.STATUS_ENABLE);
    department.setCreateTime(LocalDateTime.now());
    // A child is placed one level below its parent: a parent at level 2 gives 3. A top-level
    // department takes its level from its type.
    if (request.getParentId() != null && request.getParentId() > 0L) {
      Department parent = getById(request.getParentId());
      if (parent != null)
        department.setDeptLevel(parent.getDeptLevel() + 1);
    } else {
      department.setDeptLevel(deptType.getLevel());
    } 
    save(department);
  }
  
  /**
   * Enforces the three-tier shape: a headquarters has no parent (null or ≤ 0), a branch sits under
   * a headquarters, and a department sits under a branch. Any other type passes without checks.
   */
  private void validateDepartmentHierarchy(Long parentId, DeptTypeEnum deptType) {
    if (deptType == DeptTypeEnum.HEADQUARTERS) {
      if (parentId != null && parentId > 0L)
        throw new RuntimeException("总公司必须是顶级部门");
    } else if (deptType == DeptTypeEnum.BRANCH) {
      if (parentId == null || parentId <= 0L)
        throw new RuntimeException("分公司必须隶属于总公司");
      Department parent = getById(parentId);
      if (parent == null)
        throw new RuntimeException("父部门不存在");
      // The parent's stored type string is compared with the enum code, so a parent whose type is
      // null fails this check.
      if (!DeptTypeEnum.HEADQUARTERS.getCode().equals(parent.getDeptType()))
        throw new RuntimeException("分公司只能隶属于总公司");
    } else if (deptType == DeptTypeEnum.DEPARTMENT) {
      if (parentId == null || parentId <= 0L)
        throw new RuntimeException("部门必须隶属于分公司");
      Department parent = getById(parentId);
      if (parent == null)
        throw new RuntimeException("父部门不存在");
      if (!DeptTypeEnum.BRANCH.getCode().equals(parent.getDeptType()))
        throw new RuntimeException("部门只能隶属于分公司");
    } 
  }
  
  @Override
  @Transactional(rollbackFor = Exception.class)
  public void updateDepartment(Long id, DepartmentUpdateRequest request) {
    Department department = getById(id);
    if (department == null)
      throw new RuntimeException("部门不存在");
    // Spring's BeanUtils also copies null values, so every same-named request property overwrites
    // the entity, whereas createTime and deptLevel are excluded and keep their stored values.
    BeanUtils.copyProperties(request, department, "createTime", "deptLevel");
    updateById(department);
  }
  
  @Override
  @Transactional(rollbackFor = Exception.class)
  public void deleteDepartment(Long id) {
    Department department = getById(id);
    if (department == null)
      throw new RuntimeException("部门不存在");
    // A headquarters can never be deleted. Otherwise only leaves can be deleted: a single row
    // whose parentId equals this id blocks the delete.
    if (DeptTypeEnum.HEADQUARTERS.getCode().equals(department.getDeptType()))
      throw new RuntimeException("总公司不可删除");
    LambdaQueryWrapper<Department> wrapper = new LambdaQueryWrapper<>();
    wrapper.eq(Department::getParentId, id);
    if (count(wrapper) > 0L)
      throw new RuntimeException("该部门下存在子部门，无法删除");
    removeById(id);
  }
  
  @Override
  @Transactional(rollbackFor = Exception.class)
  public void setDepartmentManager(Long id, Long managerId) {
    Department department = getById(id);
    if (department == null)
      throw new RuntimeException("部门不存在");
    department.setManagerId(managerId);
    updateById(department);
  }
  
  @Override
  public List<UserVO> getDepartmentUsers(Long deptId) {
    LambdaQueryWrapper<User> wrapper = new LambdaQueryWrapper<>();
    // Only enabled users assigned to this department are returned.
    wrapper.eq(User::getDeptId, deptId);
    wrapper.eq(User::getStatus, CommonConstant.STATUS_ENABLE);
    List<User> users = this.userMapper.selectList(wrapper);
    return users.stream().map(this::convertToUserVO).collect(Collectors.toList());
  }
  
  @Override
  public Department getDepartmentById(Long id) {
    return getById(id);
  }
  
  @Override
  public String getDepartmentFullPath(Long deptId) {
    // With ancestors [HQ, East] and a current department named Sales, the result is
    // "HQ/East/Sales". An unknown deptId yields an empty string.
    List<Department> ancestors = getDepartmentAncestors(deptId);
    StringBuilder path = new StringBuilder();
    for (Department dept : ancestors)
      path.append(dept.getDeptName()).append("/");
    Department current = getById(deptId);
    if (current != null)
      path.append(current.getDeptName()); 
    return path.toString();
  }
  
  @Override
  public List<Department> getDepartmentAncestors(Long deptId) {
    List<Department> ancestors = new ArrayList<>();
    Department parent;
    // The walk stops at a department with no positive parentId or whose parent row is missing.
    // Each step costs one getById.
    for (Department current = getById(deptId);
      current != null && current.getParentId() != null && current.getParentId() > 0L; 
      current = parent) {
      parent = getById(current.getParentId());
      if (parent == null)
        break; 
      // Insert at the front so the list runs from the top-level department downwards
      ancestors.add(0, parent);
    } 
    return ancestors;
  }
  
  /**
   * deptTypeName is filled only for a known type code, and parentName only when the parent row
   * exists; otherwise both stay as the copy left them.
   */
  private DepartmentVO convertToVO(Department department) {
    DepartmentVO vo = new DepartmentVO();
    BeanUtils.copyProperties(department, vo);
    if (department.getDeptType() != null) {
      DeptTypeEnum deptType = DeptTypeEnum.getByCode(department.getDeptType());
      if (deptType != null)
        vo.setDeptTypeName(deptType.getName()); 
    } 
    if (department.getParentId() != null && department.getParentId() > 0L) {
      Department parent = getById(department.getParentId());
      if (parent != null)
        vo.setParentName(parent.getDeptName()); 
    } 
    return vo;
  }
  
  private UserVO convertToUserVO(User user) {
    UserVO vo = new UserVO();
    BeanUtils.copyProperties(user, vo);
    return vo;
  }
}
