/*
 * Supplies the built-in OSCE history-taking practice cases as a constant, in-memory catalogue
 * defined entirely in code, with nothing read from storage or the network. Each OsceChecklist
 * pairs the scenario shown to the student (title, subject, chief complaint) with the hidden
 * role-play instruction for the simulated parent or patient, plus the ordered steps expected from
 * the student during the interview. Adding a case means appending one more fully populated
 * OsceChecklist to the list, with a fresh id and its own prompt and steps.
 */
package com.example.data

/**
 * As a Kotlin object this is one shared instance, initialised on first access, so sampleCases is
 * built once and the same list is returned to every caller. Ids follow the form "case_" plus
 * subject and topic, as in "case_im_chest_pain". Across the catalogue there are 8 + 7 + 7 + 7 = 29
 * checklist steps, and the pediatric case has the eighth. For example, the chest-pain case states
 * age 45 in both its title and its prompt, and its prompt also places onset 1 hour ago on stairs,
 * so each fact appears in more than one field. Likewise, the obstetric case gives 10 weeks in both
 * the chief complaint and the prompt.
 */
object DefaultOsceCases {
    /**
     * There are four cases, one each for Pediatrics, Internal Medicine, Obstetrics & Gynaecology
     * and Surgery, and each has a distinct id. Each patientPersonaPrompt is written in the
     * second person ("You are...") and sets the age, symptoms, timing and tone that the
     * role-played parent or patient should keep to. The chiefComplaint and title repeat facts from
     * that prompt, so editing one without the others makes a case contradict itself. Each
     * checklistItems list holds seven or eight history-taking steps in order and always opens with
     * an introduction item. listOf returns read-only lists, so callers cannot add, remove or
     * reorder cases or steps through this property.
     */
    val sampleCases = listOf(
        OsceChecklist(
            id = "case_pediatrics_fever",
            title = "5-Year-Old Child with High Fever & Cough",
            subject = "Pediatrics",
            chiefComplaint = "Fever and productive cough for 3 days",
            patientPersonaPrompt = "You are a concerned parent of a 5-year-old child named Leo who has had a high fever (38.8°C) and bad cough for 3 days. He is lethargic, not eating well, but drinking some fluids. Answer the medical student's questions naturally, staying in character as the parent. Be helpful but realistic.",
            checklistItems = listOf(
                "Introduced self to parent and established rapport",
                "Asked about exact onset and duration of fever",
                "Asked about fever pattern and response to antipyretics",
                "Explored cough characteristics (sputum, barky, nocturnal)",
                "Checked for red flag signs (difficulty breathing, chest indrawing, stridor, cyanosis)",
                "Asked about fluid intake, urine output, and feeding",
                "Inquired about vaccination history and past illnesses",
                "Checked for sick contacts at school or daycare"
            )
        ),
        OsceChecklist(
            id = "case_im_chest_pain",
            title = "45-Year-Old Adult with Crushing Chest Pain",
            subject = "Internal Medicine",
            chiefComplaint = "Sudden severe chest tightness radiating to left arm",
            patientPersonaPrompt = "You are a 45-year-old patient named Alex experiencing crushing substernal chest pain that started 1 hour ago while climbing stairs. It radiates to your left jaw and arm. You feel sweaty and nauseous. You are anxious. Answer the student's history questions as a patient in mild distress.",
            checklistItems = listOf(
                "Introduced self and confirmed patient comfort and stability",
                "Characterized pain using SOCRATES (Site, Onset, Character, Radiation, Associations, Timing, Exacerbating/relieving, Severity)",
                "Asked about associated symptoms (diaphoresis, shortness of breath, nausea, palpitations)",
                "Checked cardiovascular risk factors (hypertension, smoking, diabetes, hyperlipidemia)",
                "Asked about family history of premature CAD or sudden cardiac death",
                "Inquired about current medications and allergy history",
                "Summarized key history findings and explained next diagnostic steps"
            )
        ),
        OsceChecklist(
            id = "case_obgyn_bleeding",
            title = "28-Year-Old Pregnant Woman with Vaginal Bleeding",
            subject = "Obstetrics & Gynaecology",
            chiefComplaint = "Painless light vaginal bleeding at 10 weeks gestation",
            patientPersonaPrompt = "You are a 28-year-old woman named Sarah, 10 weeks pregnant (G1P0), presenting with mild painless spotting noticed this morning. You are worried about miscarriage. Answer the medical student's questions accurately and warmly.",
            checklistItems = listOf(
                "Introduced self empathetically and reassured patient",
                "Quantified amount, color, and duration of bleeding",
                "Asked about pelvic pain, cramping, or passage of tissue/clots",
                "Confirmed LMP, gestational age, and previous ultrasound findings",
                "Checked for pregnancy symptoms (morning sickness, breast tenderness)",
                "Inquired about obstetric and gynecological history (PAP smear, STIs, prior pregnancies)",
                "Asked about blood group/Rh status if known"
            )
        ),
        OsceChecklist(
            id = "case_surgery_rlq_pain",
            title = "22-Year-Old Student with RLQ Abdominal Pain",
            subject = "Surgery",
            chiefComplaint = "Abdominal pain starting around umbilicus, now moved to right lower quadrant",
            patientPersonaPrompt = "You are a 22-year-old university student named Jordan. Pain started yesterday around your navel as a dull ache, but moved to your right lower stomach today and feels sharp. Bumping or walking makes it worse. You lost appetite and feel slightly feverish.",
            checklistItems = listOf(
                "Introduced self and established rapport",
                "Detailed timeline of pain migration from periumbilical to RLQ",
                "Assessed pain severity and aggravating factors (movement, coughing)",
                "Asked about systemic symptoms (anorexia, nausea, vomiting, fever)",
                "Rule out bowel & urinary symptoms (diarrhea, constipation, dysuria)",
                "In female patients, asked LMP and gynecological history",
                "Inquired about previous surgical history and allergies"
            )
        )
    )
}
