/*
 * Copies bean properties between objects by reflection. The two-argument transfer walks the
 * source's property descriptors and skips "class", properties without a getter, names the target
 * has no setter for (checked by hasField) and null values. It sets every remaining value on the
 * target and traces the copied names. transferList creates a list of the source list's runtime
 * class and fills it with new instances of the given class, each filled by transfer.
 */
package app.util;

import app.common.AppLogger;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class DataTransfer{
	public DataTransfer(){
	}
	/**
	 * A(vo)→B(form)
	 * 同じプロパティ間でコピーします。
	 * コピー元にgetter、コピー先にsetterがあるプロパティのみコピーします。
	 * @param fromObject コピーもと
	 * @param toObject コピー先
	 */
	public static void transfer( Object fromObject, Object toObject) throws Exception{
		StringBuffer log = new StringBuffer("データ移行したフィールド\n");

		PropertyDescriptor[] props = BeanUtil.getPropertyDescriptors(fromObject);
		for ( int i = 0; i < props.length; i++){
			final String fieldName = props[ i].getName();

			//class属性は除く
			if ( fieldName.equals( "class")){
				continue;
			}

			//get/setメソッドがある場合のみコピー
			final Method method = props[ i].getReadMethod();
			// hasField re-reads the target's descriptors for every source property, so the cost
			// grows with both property counts.
			if ( method == null || hasField( toObject, fieldName) == false){
				continue;
			}

			final Object fromObjValue = method.invoke( fromObject, (Object[])null);

			//値がnullの場合は何もしない
			if ( fromObjValue == null){
				// Null source values are skipped, so the target keeps its existing value; e.g. a
				// null name leaves the form's name unchanged.
				continue;
			}

			//コピー
			BeanUtil.setProperty( toObject, fieldName, fromObjValue);
			if ( AppLogger.isTraceEnabled()){
				log.append( fieldName + "=" + fromObjValue + "\n");
			}
		}
		
		if ( AppLogger.isTraceEnabled()){
			AppLogger.trace( BeanUtil.class, log.toString());
		}
		
	}
	/**
	 * A(vo)→B(form)
	 * @param fromObject コピーもと
	 * @param toObject コピー先
	 */
	public static void transfer( Object fromObject, Object toObject, String fieldNames[]) throws Exception{
		// Unlike the two-argument form, this copies nulls and checks for no getter or setter
		// first.
		for ( int i = 0; i < fieldNames.length; i++){
			Object getObj = BeanUtil.getProperty( fromObject, fieldNames[i]);
			BeanUtil.setProperty(toObject, fieldNames[i], getObj);
		}
	}

	/**
	 * listの値をdtoへ詰め替えを行う
	 */
	public static List transferList( List fromList, Class clazz) throws Exception{
		List returnList;

		final Class listClass = fromList.getClass();
		// Needs the source list's class to be instantiable with a no-argument constructor, and
		// clazz likewise at the next newInstance call.
		returnList = (List)listClass.newInstance();
		final Iterator itr = fromList.iterator();
		while( itr.hasNext()){
			Object fromObj = itr.next();	//元のdto

			Object newObj = clazz.newInstance();
			transfer( fromObj, newObj);

			returnList.add( newObj);
		}

		return returnList;
	}

	/**
	 * オブジェクトから指定されたフィールドが存在するかどうかをチェックする。
	 * フィールドはsetterを持ったもののみ判定する。
	 * @param toObject チェック対象
	 * @param fieldName フィールド名
	 */
	public static boolean hasField( Object toObject, String fieldName) throws Exception{
		PropertyDescriptor[] props = BeanUtil.getPropertyDescriptors( toObject);
		for ( int i = 0; i < props.length; i++){
			//プロパティ名
			String _fieldName = props[ i].getName();

			//名前の一致でsetメソッドがあるかを判定
			if (!fieldName.equals( _fieldName)){
				continue;	//対象でなければスキップ
			}

			// The first descriptor with a matching name decides the result.
			final Method m = props[ i].getWriteMethod();
			if ( m != null){
				return true;
			}
			else{
				return false;
			}
		}
		return false;
	}
}
