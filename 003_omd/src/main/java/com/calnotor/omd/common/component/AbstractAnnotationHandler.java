/*
 * Applies one annotation type to an object's fields: onAction with a Class records that class,
 * walks its declared fields and hands each field carrying the annotation, with the annotation
 * instance, to the subclass's onRowAction. A single field can also be targeted by Field or by
 * name, and the name lookup climbs the superclass chain. beanClass is overwritten on each
 * class-level call, so an instance holds per-call state.
 */
package com.calnotor.omd.common.component;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

abstract public class AbstractAnnotationHandler<T extends Annotation> extends AbstractAnnotationBase {

    /**
     * 传入注解的类型
     */
    private Class<T> annotationClass;

    /**
     * 执行动作
     *
     * @param targetObject
     * @throws Exception
     */
    abstract public void onRowAction(Object targetObject, Field field, T annotation) throws Exception;

    /**
     * 构造函数
     *
     * @param clsAnnotation
     */
    public AbstractAnnotationHandler(Class<T> clsAnnotation) {
        // The annotation type here decides which fields onRowAction ever sees.
        this.annotationClass = clsAnnotation;
    }

    /**
     * 取得定义的Field
     *
     * @param classDefine
     * @param fieldName
     * @return
     */
    protected Field getDeclaredField(Class<?> classDefine, String fieldName) {

        Field field = null;

        try {
            field = classDefine.getDeclaredField(fieldName);
            // Makes private fields readable and writable through the returned Field.
            field.setAccessible(true);

        } catch (java.lang.NoSuchFieldException e) {
            /// 继续遍历父类
            if (classDefine.getSuperclass() != null) {
                // Recurses upward; a field declared in a parent class is found after one failed
                // lookup on the child, and Object's null superclass ends the search with null.
                return getDeclaredField(classDefine.getSuperclass(), fieldName);
            }
        }
        return field;
    }

    /**
     * 执行动作
     *
     * @param targetObject
     * @param beanClass
     * @throws Exception
     */
    @Override
    public void onAction(Object targetObject, Class<?> beanClass) throws Exception {

        setBeanClass(beanClass);
        // getDeclaredFields covers only this class, not inherited fields.
        Field[] fields = getBeanClass().getDeclaredFields();

        for (Field field : fields) {
            onAction(targetObject, field);
        }
    }

    /**
     * 执行动作
     *
     * @param field
     * @param targetObject
     * @throws Exception
     */
    public void onAction(Object targetObject, Field field) throws Exception {

        // Fields without the annotation are skipped silently.
        if (field.isAnnotationPresent(annotationClass)) {

            T annotation = field.getAnnotation(annotationClass);
            onRowAction(targetObject, field, annotation);
        }
    }


    /**
     * 执行动作
     *
     * @param fieldName
     * @param targetObject
     * @throws Exception
     */
    public void onAction(Object targetObject, String fieldName) throws Exception {

        // Starts from the runtime class, so inherited fields are reachable here, unlike in the
        // class-level scan.
        Field field = getDeclaredField(targetObject.getClass(), fieldName);

        if (field != null) {
            onAction(targetObject, field);
            return;
        }
        // Reached only when no class in the hierarchy declares the name.
        throw new Exception(String.format("not found field name:%1$s", fieldName));
    }

}
