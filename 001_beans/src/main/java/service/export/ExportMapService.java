/*
 * Converts questions and category trees between internal DTOs and versioned export objects.
 * Question conversions delegate to a MapStruct mapper and create a fresh cycle-avoiding context
 * for each call. The list-entry variant first loads the full question through the edit service
 * reachable from mc, using the caller's token. Category export walks the whole subtree recursively
 * and leaves questions empty. Category import copies a single node only.
 */
package service.export;

import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.data.mapper.CycleAvoidingMappingContext;
import at.letto.data.mapper.ExportQuestionMapper_V1;
import at.letto.export.dto.category.ExportCategoryV1;
import at.letto.export.dto.questions.ExportQuestionV1;
import at.letto.security.LettoToken;
import at.letto.tools.enums.Level;
import at.letto.tools.rest.DtoAndMsg;

import beans.CategoryTreeNode;

import conf.MicroServiceConfiguration;

import java.util.Vector;

import lombok.Data;

import org.mapstruct.factory.Mappers;

@Data
public class ExportMapService {

    MicroServiceConfiguration mc;

    /**
     * Created once per service instance and shared by every question conversion below.
     */
    ExportQuestionMapper_V1 qMapper_v1 = Mappers.getMapper(ExportQuestionMapper_V1.class);

    public ExportMapService(MicroServiceConfiguration mc) {
        this.mc = mc;
    }

    public ExportCategoryV1 map_v1(CategoryTreeNode node, LettoToken lettoToken) {
        // Unwraps the node's DTO, so the entire subtree under this node is exported.
        return map_cat_v1(node.get(), lettoToken);
    }

    public ExportQuestionV1 map_v1(QuestionDTO q) {
        // Unlike the try/catch variants below, this overload lets mapping exceptions reach the
        // caller.
        return qMapper_v1.map(q, new CycleAvoidingMappingContext());
    }

    public ExportQuestionV1 map_question_v1(QuestionListDTO ql, LettoToken lettoToken) {
        try {
            // A failure while loading or mapping the question is printed and ends in a null
            // return, so callers must check for null.
            QuestionDTO q = DtoAndMsg.get(mc.getEditService().question.loadQuestion(ql.getId(),lettoToken.getToken()));
            return qMapper_v1.map(q, new CycleAvoidingMappingContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ExportQuestionV1 map_questionDto_v1(QuestionDTO q, LettoToken lettoToken) {
        try {
            // Any exception thrown during mapping yields null instead of a partial object.
            return qMapper_v1.map(q, new CycleAvoidingMappingContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public QuestionDTO map_to_questionDto(ExportQuestionV1 q) {
        try {
            return qMapper_v1.mapDto(q, new CycleAvoidingMappingContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ExportCategoryV1 map_cat_v1(CategoryTreeDto c, LettoToken lettoToken){
        lettoToken.getToken();
        ExportCategoryV1 ret = new ExportCategoryV1();
        ret.setId(c.getId());
        ret.setName(c.getName());
        ret.setIdParent(c.getIdParent());
        ret.setEinheitenKorrText(c.getEinheitenKorrText());
        ret.setCategoryLink(c.getCategoryLink());
        ret.setGlobalCategory(c.isGlobalCategory());
        ret.setPrivateCategory(c.isPrivateCategory());
        ret.setIdKompetenz(c.getIdKompetenz());
        // The level is stored as its enum constant name, and a missing level stays null.
        ret.setLevel(c.getLevel()!=null ? c.getLevel().name() : null);

        // Fragen werden nicht mitgemappt, die Liste bleibt leer
        ret.setQuestions(new Vector<ExportQuestionV1>());

        // Kategorien mappen
        ret.setCategories(new Vector<ExportCategoryV1>());
        // Recurses once per descendant, so a root with two leaf children produces three export
        // nodes. The children list must be non-null.
        for (CategoryTreeDto child : c.getCategories()) {
            ret.getCategories().add(this.map_cat_v1(child, lettoToken));
        }
        return ret;
    }

    public CategoryTreeDto map_cat_tree(ExportCategoryV1 c) {
        CategoryTreeDto ret = new CategoryTreeDto();
        ret.setId(c.getId());
        ret.setName(c.getName());
        ret.setIdParent(c.getIdParent());
        ret.setEinheitenKorrText(c.getEinheitenKorrText());
        ret.setCategoryLink(c.getCategoryLink());
        ret.setGlobalCategory(c.isGlobalCategory());
        ret.setPrivateCategory(c.isPrivateCategory());
        ret.setIdKompetenz(c.getIdKompetenz());
        // Converts the stored name back through Level.getVal.
        ret.setLevel(c.getLevel()!=null ? Level.getVal(c.getLevel()) : null);
        // Only this node's own fields are copied, so any children in c are not carried over and
        // the caller must rebuild the subtree.
        ret.setCategories(new Vector<CategoryTreeDto>());
        return ret;
    }

}
