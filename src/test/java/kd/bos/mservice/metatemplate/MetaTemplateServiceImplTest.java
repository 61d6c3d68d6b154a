/*
 * Queries MetaTemplateService through the host's DispatchService and parses each JSON answer with
 * Jackson. Rows come from metatemplate.sql before the tests. The numbers helper flattens a list
 * into comma-joined field values, so one string comparison checks both which entries appear and
 * their order. After each test the user id read when the test instance was built is restored and
 * isv.id is cleared, so the ISV and favorites settings of one test do not reach another.
 */
package kd.bos.mservice.metatemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.DispatchService;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.stub.StubData;

class MetaTemplateServiceImplTest {
  static final DispatchService DISPATCH = ServiceLookup.lookup(DispatchService.class, "BOS.bos");

  @BeforeAll
  static void storeRows() {
    DB.execute(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/metatemplate.sql'");
  }

  /**
   * JUnit builds a new instance per test by default, so this holds the user id as it was before
   * the test changed it.
   */
  final String userId = RequestContext.get().getUserId();

  @AfterEach
  void resetContext() {
    RequestContext.get().setUserId(userId);
    System.clearProperty("isv.id");
  }

  static JsonNode call(String method, Object... args) throws Exception {
    // The answer is cast to String; an answer of another type fails with ClassCastException before
    // parsing.
    return new ObjectMapper().readTree((String) DISPATCH.invoke("kd.bos.service.ServiceFactory", "MetaTemplateService", method, args));
  }

  static String numbers(JsonNode list, String field) {
    StringBuilder s = new StringBuilder();
    // A comma goes before every entry but the first, and a missing field adds an empty string. For
    // example, [{number:p1},{number:p2}] gives "p1,p2".
    list.forEach(n -> s.append(s.length() == 0 ? "" : ",").append(n.path(field).asText()));
    return s.toString();
  }

  @Test
  void pageTemplatesAndSchemesOfATypeAreSplitIntoBasicAndBusiness() throws Exception {
    JsonNode pages = call("getTemplates", "BillFormModel");
    assertEquals("p1", numbers(pages.get("basic"), "number"));
    assertEquals("p2", numbers(pages.get("business"), "number"));
    // The business template's data comes back as stored text.
    assertEquals("<order/>", pages.get("business").get(0).get("data").asText());
    JsonNode schemes = call("getTemplateScheme", "EntryGrid");
    assertEquals("s1", numbers(schemes.get("basic"), "number"));
    assertEquals("s2", numbers(schemes.get("business"), "number"));
  }

  @Test
  void fragmentTemplatesFormATreeOfCategoriesWithoutEmptyBranches() throws Exception {
    JsonNode roots = call("getFragmentTemplates");
    // The expected tree has a single root c1 with a single list c11 holding t1, t2 and t3 in that
    // order.
    assertEquals("c1", numbers(roots, "groupId"));
    JsonNode lists = roots.get(0).get("children");
    assertEquals("c11", numbers(lists, "groupId"));
    assertEquals("t1,t2,t3", numbers(lists.get(0).get("tempFragments"), "number"));
  }

  @Test
  void fragmentTemplates2SortsByIsvAddsFavoritesAndNamesDomainsAndScenes() throws Exception {
    System.setProperty("isv.id", "myisv");
    // Setting isv id myisv and user 7001 splits the roots into four fixed groups and fills the
    // Favorites group.
    RequestContext.get().setUserId("7001");
    JsonNode result = call("getFragmentTemplates2", "PC");
    JsonNode roots = result.get("fragmentTemplates");
    assertEquals("BosMeta,UserMeta,OtherMeta,Favorites", numbers(roots, "groupId"));
    assertEquals("c11", numbers(roots.get(0).get("children"), "groupId"));
    // On PC the OtherMeta group has no lists.
    assertEquals("", numbers(roots.get(2).get("children"), "groupId"));
    JsonNode bosTemplate = roots.get(0).get("children").get(0).get("tempFragments").get(0);
    assertEquals("t1", bosTemplate.get("number").asText());
    assertEquals("[\"Sales\"]", bosTemplate.get("domain").toString());
    assertEquals("[\"Report\"]", bosTemplate.get("scene").toString());
    JsonNode userTemplates = roots.get(1).get("children").get(0).get("tempFragments");
    assertEquals("t2", numbers(userTemplates, "number"));
    assertEquals("[\"Sales\",\"3902\"]", userTemplates.get(0).get("domain").toString());
    // Favorites list t2 before t1, each tagged with the group it came from.
    assertEquals("t2,t1", numbers(roots.get(3).get("tempFragments"), "number"));
    assertEquals("UserMeta,BosMeta", numbers(roots.get(3).get("tempFragments"), "groupType"));
    assertEquals("[\"Sales\"]", result.get("domain").toString());

    // For the mobile model t3 moves into OtherMeta and the favorites list is empty.
    JsonNode mobile = call("getFragmentTemplates2", "MobileFormModel").get("fragmentTemplates");
    assertEquals("t3", numbers(mobile.get(2).get("children").get(0).get("tempFragments"), "number"));
    assertEquals("", numbers(mobile.get(3).get("tempFragments"), "number"));
  }

  @Test
  void designerMetadataFollowsTheFragmentVersion() throws Exception {
    JsonNode v2 = call("getDesignerFragmentMetadata", "t1");
    assertEquals("<form1/>|<entity1/>|BillFormModel", v2.get("formMeta").asText() + "|" + v2.get("entityMeta").asText() + "|" + v2.get("modelType").asText());
    assertEquals("{\"formMeta\":\"<form2/>\"}", call("getDesignerFragmentMetadata", "t2").toString());
    // An unknown id answers with an empty string, so it is compared raw instead of being parsed by
    // call.
    assertEquals("", DISPATCH.invoke("kd.bos.service.ServiceFactory", "MetaTemplateService", "getDesignerFragmentMetadata", "t4"));
    // Comparing parsed trees makes whitespace and key order in the stub file irrelevant.
    assertEquals(new ObjectMapper().readTree(StubData.read("metatemplate/propconfig.json")), call("getMetaTemplatePropConfig"));
  }
}
