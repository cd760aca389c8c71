/*
 * Turns raw result rows, each a map of field names to values, into VectorDataItem objects, one per
 * row in input order. toItem reads a fixed set of keys through lenient helpers that substitute an
 * empty string, 0.0 or false when a key is absent or holds another type. Such a field raises no
 * exception and looks the same as a real empty or zero value.
 */
package com.bravelia.client.api.lhia_documents_api.api.mapper;

import com.bravelia.client.api.lhia_documents_api.api.dto.VectorDataItem;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class ProductMapper {

    public List<VectorDataItem> toItems(List<Map<String, Object>> rawResults) {
        return rawResults.stream()
                .map(this::toItem)
                .collect(Collectors.toList());
    }

    private VectorDataItem toItem(Map<String, Object> m) {
        return VectorDataItem.builder()
                .categoria(safeString(m, "categoria"))
                .marca(safeString(m, "marca"))
                .titulo(safeString(m, "titulo"))
                .skuId(safeString(m, "skuId"))
                .descripcion(safeString(m, "descripcion"))
                .precioContado(safeDouble(m, "precioContado"))
                .cuotaResumen(safeString(m, "cuotaResumen"))
                .imageUrl(safeString(m, "imageUrl"))
                .productUrl(safeString(m, "productUrl"))
                .especificaciones(safeString(m, "especificaciones"))
                .inStock(safeBoolean(m, "inStock"))
                .score(safeDouble(m, "score"))
                .build();
    }

    private String safeString(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // A number under a string key, such as 123 for skuId, yields an empty string, because no
        // conversion is attempted.
        return val instanceof String s ? s : "";
    }

    private Double safeDouble(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Any Number subtype is widened, so Integer 5 gives 5.0, but the string "5" is not parsed
        // and gives 0.0.
        return val instanceof Number n ? n.doubleValue() : 0.0;
    }

    private Boolean safeBoolean(Map<String, Object> map, String key) {
        Object val = map.get(key);
        return val instanceof Boolean b ? b : false;
    }
}
