package ch.talvezo.jaxbPlugins.nonNullGetter;

import com.sun.codemodel.ClassType;
import com.sun.codemodel.JBlock;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JMod;
import com.sun.codemodel.JType;
import com.sun.codemodel.JVar;
import com.sun.tools.xjc.Options;
import com.sun.tools.xjc.Plugin;
import com.sun.tools.xjc.model.CClassInfo;
import com.sun.tools.xjc.outline.Aspect;
import com.sun.tools.xjc.outline.ClassOutline;
import com.sun.tools.xjc.outline.Outline;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.ErrorHandler;

/**
 * Un plugin qui génére les API suivant :
 * <ul>
 * <li>Pour une propriété de type liste, une méthode xxx() qui va créer un nouvel élément et l'ajouter à la liste.</li>
 * <li>Pour une propriété de type défini, une méthode xxx() qui va créer l'élément s'il est null.</li>
 * </ul>
 *
 *
 */
@SuppressWarnings("javadoc")
public class XjcNonNullGetterPlugin extends Plugin
{


    @Override
    public String getOptionName ()
    {
        return "XNonNullGetter-api";
    }


    @Override
    public String getUsage ()
    {
        return "  -XNonNullGetter-api        :  non null getter api for generated code";
    }


    @Override
    public boolean run (Outline aOutline, Options opt, ErrorHandler errorHandler)
    {
        Iterator<? extends ClassOutline> classIt = aOutline.getClasses().iterator();

        while (classIt.hasNext())
        {
            CClassInfo classInfo = classIt.next().target;
            treatOneClass(aOutline, classInfo);
        }
        return true;
    }


    /**
     * @param aOutline JAXB
     * @param aClassInfo classe
     */
    private void treatOneClass (Outline aOutline, CClassInfo aClassInfo)
    {
        JClass implClass = aClassInfo.toType(aOutline, Aspect.IMPLEMENTATION);

        // A failure here is thrown as NullPointerException, which aborts the whole plugin run
        // instead of skipping the class.
        if (null == implClass)
        {
            throw new NullPointerException("Classe d'implémentation inconnue pour " + aClassInfo.getName());
        }
        if (false == implClass instanceof JDefinedClass)
        {
            throw new NullPointerException("N'est pas une JDefinedClass " + aClassInfo.getName());
        }

        treatOneClass(aOutline, (JDefinedClass) implClass);
    }


    /**
     *
     * @param aOutline JAXB
     * @param aClass classe
     */
    private void treatOneClass (Outline aOutline, JDefinedClass aClass)
    {
        boolean isList;

        Iterator<Map.Entry<String, JFieldVar>> it = aClass.fields().entrySet().iterator();

        while (it.hasNext())
        {
            Map.Entry<String, JFieldVar> entry = it.next();
            String fieldName = entry.getKey();
            JFieldVar field = entry.getValue();
            JType type = field.type();

            // Reset for each field, so a list field does not mark the fields after it as lists.
            isList = false;

            if (type instanceof JClass)
            {
                JClass jclass = (JClass) type;
                List<JClass> typeParams = jclass.getTypeParameters();
                // A List field with exactly one type argument is handled as a list, and that
                // argument becomes the element type; a field of type List<Item> yields Item.
                if (typeParams.size() == 1 && List.class.getName().equals(jclass.erasure().fullName()))
                {
                    jclass = typeParams.get(0);
                    isList = true;
                }


                boolean isGeneratedType = false;

                if (jclass instanceof JDefinedClass)
                {
                    // Enum types are skipped because the generated methods instantiate the type
                    // with new.
                    if (ClassType.ENUM != ((JDefinedClass) jclass).getClassType())
                    {
                        // Le type (ou une de ses classes englobantes) doit faire partie du code généré
                        JClass outerClass = jclass;
                        // A nested type counts as generated when it or any enclosing class is
                        // registered in the code model under its full name.
                        while (false == isGeneratedType && null != outerClass)
                        {
                            isGeneratedType = null != aOutline.getCodeModel()._getClass(outerClass.fullName());
                            outerClass = outerClass.outer();
                        }

                        if (isGeneratedType)
                        {
                            if (isList)
                            {
                                treatListField(aClass, fieldName, field, jclass);
                            }
                            else
                            {
                                treatSimpleField(aClass, fieldName, field);
                            }
                        }
                    }
                }
            }


        }
    }


    /**
     * @param aImplClass classe d'implémentation de la propriété
     * @param aFieldName Nom de la propriété
     * @param aField Champ
     */
    private void treatSimpleField (JDefinedClass aImplClass, String aFieldName, JFieldVar aField)
    {
        JMethod nonNullGetterMethod = aImplClass.method(JMod.PUBLIC, aField.type(), aFieldName);
        JBlock jblock = nonNullGetterMethod.body();
        // Lazily assigns a new instance on first call, so the element type needs a public
        // no-argument constructor; later calls return that same instance.
        jblock._if(JExpr._null().eq(JExpr.refthis(aFieldName)))._then().assign(JExpr.refthis(aFieldName),
                JExpr._new(aField.type()));
        jblock._return(JExpr.refthis(aFieldName));
    }


    /**
     * @param aImplClass classe d'implémentation de la propriété
     * @param aFieldName Nom de la propriété
     * @param aField Champ
     * @param aType Type de la liste
     */
    private void treatListField (JDefinedClass aImplClass, String aFieldName, JFieldVar aField, JType aType)
    {
        StringBuffer getterMethodName = new StringBuffer("get");
        getterMethodName.append(aFieldName.substring(0, 1).toUpperCase());
        getterMethodName.append(aFieldName.substring(1));

        // The new method takes the field's name, takes no arguments and returns the freshly added
        // element, so every call appends one more element.
        JMethod nonNullGetterMethod = aImplClass.method(JMod.PUBLIC, aType, aFieldName);
        JBlock jblock = nonNullGetterMethod.body();
        JVar newEl = jblock.decl(aType, "newElement", JExpr._new(aType));
        // Raw text that calls the list getter already on the class, named by capitalising the
        // first letter of the field: field "item" gives "getItem().add(newElement);". An empty
        // field name would throw in substring.
        jblock.directStatement(getterMethodName + "().add(newElement);");
        jblock._return(newEl);
    }
}
