CREATE TABLE IF NOT EXISTS t_file_content (
    id        UUID PRIMARY KEY,
    file_data BYTEA       NOT NULL,
    file_type VARCHAR(10) NOT NULL
);

CREATE TABLE IF NOT EXISTS t_form_validation (
    id                UUID PRIMARY KEY,
    partner_full_name VARCHAR(100) NOT NULL,
    partner_id_number VARCHAR(10)  NOT NULL,
    partner_email     VARCHAR(255) NOT NULL,
    partner_phone     VARCHAR(20)  NOT NULL,
    form_address      VARCHAR(255) NOT NULL,
    reference_form    VARCHAR(50)  NOT NULL UNIQUE,
    file_content_id   UUID         NOT NULL UNIQUE REFERENCES t_file_content (id),
    created_at        TIMESTAMP    NOT NULL
);

CREATE TABLE IF NOT EXISTS t_analysis (
    id                          UUID PRIMARY KEY,
    provider                    VARCHAR(255)   NOT NULL,
    full_name_holder            VARCHAR(100)   NOT NULL,
    value_document              NUMERIC(10, 2) NOT NULL,
    contract_number             VARCHAR(50),
    issue_date                  DATE,
    service_address             VARCHAR(255)   NOT NULL,
    form_address                VARCHAR(255)   NOT NULL,
    ocr_confidence_address      INTEGER        NOT NULL,
    semantic_similarity_address INTEGER        NOT NULL,
    address_score               INTEGER        NOT NULL,
    form_validation_id          UUID           NOT NULL REFERENCES t_form_validation (id),
    analyzed_at                 TIMESTAMP      NOT NULL
);
